/* Stand-in for the host engine's Compilation: the compilation of a stylesheet. The host's XSLT
 * compiler is not part of this stand-in, so it compiles nothing. */
package net.sf.saxon.style;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

public class Compilation {

    public static PreparedStylesheet compileSingletonPackage(Configuration config, NodeInfo source) throws XPathException {
        throw new XPathException("Cannot compile the stylesheet " + source.getSystemId()
                + ": the host engine's XSLT compiler is not part of this stand-in");
    }
}
