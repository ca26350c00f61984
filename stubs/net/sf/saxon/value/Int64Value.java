/* Stand-in for the host engine's Int64Value: an xs:integer held in a long. */
package net.sf.saxon.value;

import java.math.BigDecimal;

import net.sf.saxon.type.BuiltInAtomicType;

public class Int64Value extends IntegerValue {

    public static final Int64Value ZERO = new Int64Value(0);

    private final long value;

    public Int64Value(long value) {
        this.value = value;
    }

    /** An integer of a subtype of xs:integer; the stand-in keeps no type label and checks nothing. */
    public Int64Value(long value, BuiltInAtomicType type, boolean check) {
        this(value);
    }

    public CharSequence getStringValueCS() {
        return Long.toString(value);
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.INTEGER;
    }

    public double getDoubleValue() {
        return value;
    }

    public BigDecimal getDecimalValue() {
        return BigDecimal.valueOf(value);
    }

    public long longValue() {
        return value;
    }

    public NumericValue round(int scale) {
        // Returns the value unchanged for every scale; Saxon rounds at a negative scale, so 1250
        // at -2 becomes 1300.
        return this;
    }
}
