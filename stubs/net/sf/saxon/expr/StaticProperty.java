/* Stand-in for the host engine's StaticProperty: cardinality and dependency bits. */
package net.sf.saxon.expr;

public final class StaticProperty {

    public static final int DEPENDS_ON_CONTEXT_ITEM = 2;
    public static final int DEPENDS_ON_POSITION = 4;
    public static final int DEPENDS_ON_LAST = 8;
    public static final int DEPENDS_ON_CONTEXT_DOCUMENT = 16;
    public static final int DEPENDS_ON_FOCUS = 30;
    public static final int DEPENDS_ON_LOCAL_VARIABLES = 128;

    public static final int ALLOWS_ZERO = 1 << 13;
    public static final int ALLOWS_ONE = 1 << 14;
    public static final int ALLOWS_MANY = 1 << 15;
    public static final int EXACTLY_ONE = ALLOWS_ONE;
    public static final int ALLOWS_ZERO_OR_ONE = ALLOWS_ZERO | ALLOWS_ONE;
    public static final int ALLOWS_ZERO_OR_MORE = ALLOWS_ZERO | ALLOWS_ONE | ALLOWS_MANY;

    private StaticProperty() {
    }
}
