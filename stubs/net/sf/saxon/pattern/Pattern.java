/* Stand-in for the host engine's Pattern: a pattern that items can be matched against. */
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

public abstract class Pattern extends Expression {

    private String originalText;

    public abstract boolean matches(Item item, XPathContext context) throws XPathException;

    /** Whether a node matches, relative to the anchor node of a streamed selection. */
    public boolean matchesBeneathAnchor(NodeInfo node, NodeInfo anchor, XPathContext context) throws XPathException {
        return matches(node, context);
    }

    /** Whether the pattern can be matched without reading ahead in a stream. */
    public boolean isMotionless() {
        return true;
    }

    public void setOriginalText(String text) {
        originalText = text;
    }

    public ItemType getItemType() {
        return AnyNodeTest.getInstance();
    }

    /**
     * In this stub the copy is the pattern itself, so changes reach the original; Saxon patterns
     * return a new copy.
     */
    public Expression copy(RebindingMap rebindings) {
        return this;
    }

    public String toShortString() {
        return originalText != null ? originalText : super.toShortString();
    }
}
