/* Stand-in for the host engine's InvalidityReportGenerator: the base that writes no report of its own. */
package net.sf.saxon.lib;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class InvalidityReportGenerator implements InvalidityHandler {

    private final Configuration config;

    public InvalidityReportGenerator(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void startReporting(String systemId) throws XPathException {
    }

    public void reportInvalidity(Invalidity failure) throws XPathException {
    }

    public Sequence endReporting() throws XPathException {
        return null;
    }
}
