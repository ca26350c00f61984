/* Stand-in for the host engine's Token: the operator codes this project uses. */
package net.sf.saxon.expr.parser;

public final class Token {

    public static final int EQUALS = 6;
    public static final int NE = 22;
    public static final int LT = 23;
    public static final int GT = 24;
    public static final int LE = 25;
    public static final int GE = 26;
    public static final int SOME = 32;
    public static final int EVERY = 33;

    /** The text of each operator above, by its code. */
    public static final String[] tokens = new String[EVERY + 1];

    static {
        tokens[EQUALS] = "=";
        tokens[NE] = "!=";
        tokens[LT] = "<";
        tokens[GT] = ">";
        tokens[LE] = "<=";
        tokens[GE] = ">=";
        tokens[SOME] = "some";
        tokens[EVERY] = "every";
    }

    private Token() {
    }
}
