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

    private Token() {
    }
}
