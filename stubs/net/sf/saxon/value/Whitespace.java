/* Stand-in for the host engine's Whitespace: the XML whitespace rules. */
package net.sf.saxon.value;

public final class Whitespace {

    public static final int PRESERVE = 0;
    public static final int REPLACE = 1;
    public static final int COLLAPSE = 2;

    private Whitespace() {
    }

    private static boolean isWhite(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    public static boolean isWhite(CharSequence content) {
        for (int i = 0; i < content.length(); i++) {
            if (!isWhite(content.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** The string without leading and trailing whitespace. */
    public static String trim(CharSequence s) {
        int start = 0;
        int end = s.length();
        while (start < end && isWhite(s.charAt(start))) {
            start++;
        }
        while (end > start && isWhite(s.charAt(end - 1))) {
            end--;
        }
        return s.subSequence(start, end).toString();
    }

    /** Each run of whitespace made one space, with none at either end. */
    public static CharSequence collapseWhitespace(CharSequence s) {
        return String.join(" ", trim(s).split("[ \t\n\r]+"));
    }

    public static CharSequence applyWhitespaceNormalization(int action, CharSequence value) {
        switch (action) {
            case REPLACE:
                return value.toString().replaceAll("[\t\n\r]", " ");
            case COLLAPSE:
                return collapseWhitespace(value);
            default:
                return value;
        }
    }
}
