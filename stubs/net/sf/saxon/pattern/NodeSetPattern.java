/* Stand-in for the host engine's NodeSetPattern: matches the nodes that an expression selects. */
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

public class NodeSetPattern extends Pattern {

    private final Expression selection;

    public NodeSetPattern(Expression selection) {
        this.selection = selection;
    }

    public boolean matches(Item item, XPathContext context) throws XPathException {
        SequenceIterator iter = selection.iterate(context);
        for (Item n; (n = iter.next()) != null; ) {
            if (n instanceof NodeInfo && item instanceof NodeInfo && ((NodeInfo) n).isSameNodeInfo((NodeInfo) item)) {
                return true;
            }
        }
        return false;
    }

    public ItemType getItemType() {
        return selection.getItemType();
    }
}
