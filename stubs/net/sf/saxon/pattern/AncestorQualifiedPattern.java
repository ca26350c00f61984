/* Stand-in for the host engine's AncestorQualifiedPattern: matches a node whose parent, or some ancestor, matches another pattern. */
package net.sf.saxon.pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

public class AncestorQualifiedPattern extends Pattern {

    private final Pattern base;
    private final Pattern upper;
    private final byte axis;

    /** @param axis AxisInfo.PARENT or AxisInfo.ANCESTOR */
    public AncestorQualifiedPattern(Pattern base, Pattern upper, byte axis) {
        this.base = base;
        this.upper = upper;
        this.axis = axis;
    }

    public Pattern getBasePattern() {
        return base;
    }

    public Pattern getUpperPattern() {
        return upper;
    }

    public byte getUpwardsAxis() {
        return axis;
    }

    public ItemType getItemType() {
        return base.getItemType();
    }

    public boolean matches(Item item, XPathContext context) throws XPathException {
        return item instanceof NodeInfo && matchesBeneathAnchor((NodeInfo) item, null, context);
    }

    public boolean matchesBeneathAnchor(NodeInfo node, NodeInfo anchor, XPathContext context) throws XPathException {
        if (!base.matchesBeneathAnchor(node, anchor, context)) {
            return false;
        }
        for (NodeInfo a = node.getParent(); a != null; a = axis == AxisInfo.PARENT ? null : a.getParent()) {
            if (upper.matchesBeneathAnchor(a, anchor, context)) {
                return true;
            }
        }
        return false;
    }
}
