/* Stand-in for the host engine's Whitespace, with only the members this project calls. */
package net.sf.saxon.value;

public final class Whitespace {

    private Whitespace() {
    }

    /** The string without leading and trailing XML whitespace; null stays null. */
    public static String trim(CharSequence in) {
        return in == null ? null : in.toString().replaceAll("^[ \\t\\n\\r]+|[ \\t\\n\\r]+$", "");
    }
}
