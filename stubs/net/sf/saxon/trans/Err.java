/* Stand-in for the host engine's Err: marks up names and values quoted in messages. */
package net.sf.saxon.trans;

import net.sf.saxon.value.AtomicValue;

public final class Err {

    public static final int ELEMENT = 1;
    public static final int ATTRIBUTE = 2;
    public static final int VALUE = 4;

    private Err() {
    }

    public static String wrap(CharSequence cs) {
        return wrap(cs, VALUE);
    }

    /** An element name as &lt;name&gt;, an attribute name as @name, anything else in quotes. */
    public static String wrap(CharSequence cs, int valueType) {
        switch (valueType) {
            case ELEMENT:
                return "<" + cs + ">";
            case ATTRIBUTE:
                return "@" + cs;
            default:
                // Quotes the whole text as it is; Saxon's shortens a long value before quoting it.
                return "\"" + cs + "\"";
        }
    }

    public static String depict(AtomicValue value) {
        return "\"" + value.getStringValue() + "\"";
    }
}
