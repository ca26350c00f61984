/* Stand-in for the host engine's VirtualNode, with only the members this project calls. */
package net.sf.saxon.tree.wrapper;

import net.sf.saxon.om.NodeInfo;

public interface VirtualNode extends NodeInfo {

    Object getUnderlyingNode();

    Object getRealNode();
}
