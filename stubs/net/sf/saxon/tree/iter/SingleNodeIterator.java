/* Stand-in for the host engine's SingleNodeIterator, with only the members this project calls. */
package net.sf.saxon.tree.iter;

import java.util.Collections;

import net.sf.saxon.om.NodeInfo;

public final class SingleNodeIterator {

    private SingleNodeIterator() {
    }

    public static AxisIterator makeIterator(NodeInfo node) {
        return node == null ? EmptyIterator.OfNodes.THE_INSTANCE
                : new ListIterator.OfNodes(Collections.singletonList(node));
    }
}
