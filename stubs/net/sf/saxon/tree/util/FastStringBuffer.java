/* Stand-in for the host engine's FastStringBuffer, with only the members this project calls. */
package net.sf.saxon.tree.util;

public final class FastStringBuffer implements CharSequence {

    public static final int C16 = 16;

    private final StringBuilder buffer;

    public FastStringBuffer(int initialSize) {
        buffer = new StringBuilder(initialSize);
    }

    public FastStringBuffer(CharSequence initialValue) {
        buffer = new StringBuilder(initialValue);
    }

    public FastStringBuffer append(CharSequence s) {
        buffer.append(s);
        return this;
    }

    public FastStringBuffer append(char c) {
        buffer.append(c);
        return this;
    }

    public FastStringBuffer appendWideChar(int codepoint) {
        buffer.appendCodePoint(codepoint);
        return this;
    }

    public void setLength(int length) {
        buffer.setLength(length);
    }

    public int length() {
        return buffer.length();
    }

    public char charAt(int index) {
        return buffer.charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
        return buffer.subSequence(start, end);
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
