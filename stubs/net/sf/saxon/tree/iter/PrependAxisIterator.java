/* Stand-in for the host engine's PrependAxisIterator: one node, then the nodes of another iterator. */
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.NodeInfo;

public class PrependAxisIterator implements AxisIterator {

    private NodeInfo start;
    private final AxisIterator base;

    public PrependAxisIterator(NodeInfo start, AxisIterator base) {
        this.start = start;
        this.base = base;
    }

    public NodeInfo next() {
        if (start != null) {
            NodeInfo first = start;
            start = null;
            return first;
        }
        return base.next();
    }
}
