/* Stand-in for the host engine's AnchorPattern: matches the anchor node of a streamed selection. */
package net.sf.saxon.pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;

public final class AnchorPattern extends Pattern {

    private static final AnchorPattern INSTANCE = new AnchorPattern();

    private AnchorPattern() {
    }

    public static AnchorPattern getInstance() {
        return INSTANCE;
    }

    /** Without an anchor nothing matches. */
    public boolean matches(Item item, XPathContext context) {
        return false;
    }

    public boolean matchesBeneathAnchor(NodeInfo node, NodeInfo anchor, XPathContext context) {
        return anchor != null && node.isSameNodeInfo(anchor);
    }
}
