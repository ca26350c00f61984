/* Stand-in for the host engine's AncestorIterator: the ancestors of a node that match a test, nearest first. */
package net.sf.saxon.tree.tiny;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;

public class AncestorIterator implements AxisIterator {

    private NodeInfo current;
    private final NodeTest test;

    public AncestorIterator(NodeInfo node, NodeTest test) {
        this.current = node;
        this.test = test;
    }

    public NodeInfo next() {
        do {
            current = current == null ? null : current.getParent();
        } while (current != null && !test.matchesNode(current));
        return current;
    }
}
