/* Stand-in for the host engine's VirtualCopy, with only the members this project calls.
 * The stand-in's copy is the node itself, still attached to its tree. */
package net.sf.saxon.tree.wrapper;

import net.sf.saxon.om.NodeInfo;

public final class VirtualCopy {

    private VirtualCopy() {
    }

    public static NodeInfo makeVirtualCopy(NodeInfo original) {
        // Unlike Saxon's virtual copy, the result keeps the original's identity and parent.
        return original;
    }
}
