/* Stand-in for the host engine's PreparedStylesheet: a compiled stylesheet. Only the host's XSLT
 * compiler makes one, and it is not part of this stand-in. */
package net.sf.saxon;

import java.util.Map;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public abstract class PreparedStylesheet {

    /** Transforms the source with the given stylesheet parameters, sending the result to the destination. */
    public abstract void transform(NodeInfo source, Map<StructuredQName, Sequence> parameters, Receiver destination)
            throws XPathException;
}
