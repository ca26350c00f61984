/* Stand-in for the host engine's AnyNodeTest, with only the members this project calls. */
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;

public final class AnyNodeTest extends NodeTest implements QNameTest {

    private static final AnyNodeTest INSTANCE = new AnyNodeTest();

    private AnyNodeTest() {
    }

    public static AnyNodeTest getInstance() {
        return INSTANCE;
    }

    public boolean matchesNode(NodeInfo node) {
        return true;
    }

    public boolean matches(StructuredQName name) {
        return true;
    }
}
