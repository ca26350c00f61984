/* Stand-in for the host engine's NodeVectorTree, with only the members this project calls. */
package net.sf.saxon.tree.tiny;

import net.sf.saxon.om.NodeInfo;

public interface NodeVectorTree {

    NodeInfo getNode(int nodeNr);
}
