/* Stand-in for the host engine's LastPositionFinder, with only the members this project calls. */
package net.sf.saxon.expr;

import net.sf.saxon.trans.XPathException;

public interface LastPositionFinder {

    int getLength() throws XPathException;
}
