/* Stand-in for the host engine's NodeTestPattern: matches the nodes that pass a node test. */
package net.sf.saxon.pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.ItemType;

public class NodeTestPattern extends Pattern {

    private final NodeTest test;

    public NodeTestPattern(NodeTest test) {
        this.test = test;
    }

    public boolean matches(Item item, XPathContext context) {
        return item instanceof NodeInfo && test.matchesNode((NodeInfo) item);
    }

    public ItemType getItemType() {
        return test;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NodeTestPattern && ((NodeTestPattern) other).test.equals(test);
    }

    @Override
    public int hashCode() {
        return test.hashCode();
    }
}
