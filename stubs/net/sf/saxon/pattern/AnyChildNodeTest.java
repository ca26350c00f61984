/* Stand-in for the host engine's AnyChildNodeTest: matches the kinds of node that can be children. */
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

public final class AnyChildNodeTest extends NodeTest {

    private static final AnyChildNodeTest INSTANCE = new AnyChildNodeTest();

    private AnyChildNodeTest() {
    }

    public static AnyChildNodeTest getInstance() {
        return INSTANCE;
    }

    public boolean matchesNode(NodeInfo node) {
        int kind = node.getNodeKind();
        return kind == Type.ELEMENT || kind == Type.TEXT || kind == Type.COMMENT || kind == Type.PROCESSING_INSTRUCTION;
    }
}
