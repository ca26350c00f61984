/* Stand-in for the host engine's SchemaType, with only the members this project calls. */
package net.sf.saxon.type;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.UntypedAtomicValue;

public interface SchemaType {

    /** The typed value of a node of this type; the stand-in validates nothing, so it is untyped. */
    default AtomicSequence atomize(NodeInfo node) throws XPathException {
        return new UntypedAtomicValue(node.getStringValueCS());
    }
}
