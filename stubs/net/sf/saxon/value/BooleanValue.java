/* Stand-in for the host engine's BooleanValue: xs:boolean. */
package net.sf.saxon.value;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.type.BuiltInAtomicType;

public final class BooleanValue extends AtomicValue {

    public static final BooleanValue TRUE = new BooleanValue(true);
    public static final BooleanValue FALSE = new BooleanValue(false);

    private final boolean value;

    private BooleanValue(boolean value) {
        this.value = value;
    }

    public static BooleanValue get(boolean value) {
        return value ? TRUE : FALSE;
    }

    public boolean getBooleanValue() {
        return value;
    }

    public CharSequence getStringValueCS() {
        return value ? "true" : "false";
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.BOOLEAN;
    }

    public AtomicMatchKey getXPathComparable(boolean ordered, StringCollator collator, int implicitTimezone) {
        return AtomicMatchKey.of(value);
    }

    public boolean effectiveBooleanValue() {
        return value;
    }
}
