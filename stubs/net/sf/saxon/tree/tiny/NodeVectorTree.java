/* Stand-in for the host engine's NodeVectorTree, with only the members this project calls. */
package net.sf.saxon.tree.tiny;

import net.sf.saxon.om.NodeInfo;

public interface NodeVectorTree {

    NodeInfo getNode(int nodeNr);

    /** Whether the nodes carry type annotations other than untyped. */
    boolean isTyped();

    byte[] getNodeKindArray();

    int[] getNameCodeArray();
}
