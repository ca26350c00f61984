/* Stand-in for the host engine's error listener: it reports warnings and errors, by default on System.err. */
package net.sf.saxon.lib;

import net.sf.saxon.trans.XPathException;

public interface UnfailingErrorListener {

    default void warning(XPathException exception) {
        System.err.println("Warning: " + exception.getMessage());
    }

    default void error(XPathException exception) {
        System.err.println("Error: " + exception.getMessage());
    }
}
