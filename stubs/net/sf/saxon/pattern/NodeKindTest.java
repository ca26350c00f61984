/* Stand-in for the host engine's NodeKindTest, with only the members this project calls. */
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

public final class NodeKindTest extends NodeTest {

    public static final NodeKindTest ELEMENT = new NodeKindTest(Type.ELEMENT);
    public static final NodeKindTest DOCUMENT = new NodeKindTest(Type.DOCUMENT);

    private final int kind;

    private NodeKindTest(int kind) {
        this.kind = kind;
    }

    public static NodeKindTest makeNodeKindTest(int kind) {
        // Kinds other than element and document get a new instance here, as do Type.NODE and
        // unknown numbers, for which Saxon throws IllegalArgumentException.
        return kind == Type.ELEMENT ? ELEMENT : kind == Type.DOCUMENT ? DOCUMENT : new NodeKindTest(kind);
    }

    public boolean matchesNode(NodeInfo node) {
        return node.getNodeKind() == kind;
    }

    public int getPrimitiveType() {
        return kind;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NodeKindTest && ((NodeKindTest) other).kind == kind;
    }

    @Override
    public int hashCode() {
        return kind;
    }
}
