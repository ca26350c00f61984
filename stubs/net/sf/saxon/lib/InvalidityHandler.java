/* Stand-in for the host engine's InvalidityHandler, with only the members this project calls. */
package net.sf.saxon.lib;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public interface InvalidityHandler {

    void startReporting(String systemId) throws XPathException;

    void reportInvalidity(Invalidity failure) throws XPathException;

    /** Ends the report and returns what it gives the caller, which may be null. */
    Sequence endReporting() throws XPathException;
}
