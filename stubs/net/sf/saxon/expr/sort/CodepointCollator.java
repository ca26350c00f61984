/* Stand-in for the host engine's CodepointCollator: compares strings by Unicode codepoints. */
package net.sf.saxon.expr.sort;

import net.sf.saxon.lib.StringCollator;

public final class CodepointCollator implements StringCollator {

    public static final String URI = "http://www.w3.org/2005/xpath-functions/collation/codepoint";

    private static final CodepointCollator INSTANCE = new CodepointCollator();

    public static CodepointCollator getInstance() {
        return INSTANCE;
    }

    public String getCollationURI() {
        return URI;
    }

    public int compareStrings(CharSequence a, CharSequence b) {
        return compare(a.toString(), b.toString());
    }

    private static int compare(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            int c = a.codePointAt(i) - b.codePointAt(j);
            if (c != 0) {
                return c;
            }
            i += Character.charCount(a.codePointAt(i));
            j += Character.charCount(b.codePointAt(j));
        }
        return Integer.compare(a.length() - i, b.length() - j);
    }

    public AtomicMatchKey getCollationKey(CharSequence s) {
        return AtomicMatchKey.of(s.toString());
    }
}
