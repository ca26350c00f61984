/* Stand-in for the host engine's NodeTest, with only the members this project calls. */
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.tiny.NodeVectorTree;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UType;
import net.sf.saxon.z.IntPredicate;

public abstract class NodeTest implements ItemType {

    public abstract boolean matchesNode(NodeInfo node);

    /** A test of the nodes of a tree by node number. */
    public IntPredicate getMatcher(NodeVectorTree tree) {
        return nodeNr -> matchesNode(tree.getNode(nodeNr));
    }

    /** The node kind that all matching nodes have, or Type.NODE. */
    public int getPrimitiveType() {
        return Type.NODE;
    }

    public UType getUType() {
        return UType.fromNodeKind(getPrimitiveType());
    }

    /** The fingerprint that all matching nodes have, or -1. */
    public int getFingerprint() {
        return -1;
    }
}
