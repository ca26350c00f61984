/* Stand-in for the host engine's StringValue, with only the members this project calls. */
package net.sf.saxon.value;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.type.BuiltInAtomicType;

public class StringValue extends AtomicValue {

    protected final CharSequence value;

    public StringValue(CharSequence value) {
        this.value = value;
    }

    /**
     * A null value throws a NullPointerException in this stub, unlike Saxon, which gives the empty
     * string value for null.
     */
    public static StringValue makeStringValue(CharSequence value) {
        return new StringValue(value.toString());
    }

    public CharSequence getStringValueCS() {
        return value;
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.STRING;
    }

    public AtomicMatchKey getXPathComparable(boolean ordered, StringCollator collator, int implicitTimezone) {
        return collator.getCollationKey(value);
    }

    public boolean effectiveBooleanValue() {
        return value.length() != 0;
    }
}
