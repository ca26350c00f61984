/* Stand-in for the host engine's AxisInfo, with only the members this project calls. */
package net.sf.saxon.om;

import net.sf.saxon.type.Type;

public final class AxisInfo {

    public static final byte ANCESTOR = 0;
    public static final byte ANCESTOR_OR_SELF = 1;
    public static final byte ATTRIBUTE = 2;
    public static final byte CHILD = 3;
    public static final byte DESCENDANT = 4;
    public static final byte DESCENDANT_OR_SELF = 5;
    public static final byte FOLLOWING = 6;
    public static final byte FOLLOWING_SIBLING = 7;
    public static final byte NAMESPACE = 8;
    public static final byte PARENT = 9;
    public static final byte PRECEDING = 10;
    public static final byte PRECEDING_SIBLING = 11;
    public static final byte SELF = 12;
    public static final byte PRECEDING_OR_ANCESTOR = 13;

    public static final String[] axisName = {"ancestor", "ancestor-or-self", "attribute", "child", "descendant",
        "descendant-or-self", "following", "following-sibling", "namespace", "parent", "preceding",
        "preceding-sibling", "self", "preceding-or-ancestor"};

    /** Whether the axis is empty from every node of the kind. */
    public static boolean isAlwaysEmpty(byte axis, int nodeKind) {
        boolean parent = nodeKind == Type.ELEMENT || nodeKind == Type.DOCUMENT;
        boolean downward = axis == ATTRIBUTE || axis == NAMESPACE || axis == CHILD || axis == DESCENDANT;
        boolean document = nodeKind == Type.DOCUMENT && (axis == ANCESTOR || axis == PARENT || axis == FOLLOWING
                || axis == FOLLOWING_SIBLING || axis == PRECEDING || axis == PRECEDING_SIBLING);
        // Sibling axes from an attribute or namespace node give false here, though XPath defines
        // those axes as always empty from such nodes.
        return document || (downward && (nodeKind != Type.ELEMENT && (axis == ATTRIBUTE || axis == NAMESPACE) || !parent));
    }

    private AxisInfo() {
    }
}
