/* Stand-in for the host engine's AnyNodeTest, with only the members this project calls. */
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeInfo;

public final class AnyNodeTest extends NodeTest {

    private static final AnyNodeTest INSTANCE = new AnyNodeTest();

    private AnyNodeTest() {
    }

    public static AnyNodeTest getInstance() {
        return INSTANCE;
    }

    public boolean matchesNode(NodeInfo node) {
        return true;
    }
}
