/* Stand-in for the host engine's NumericValue: the numeric values, compared by their numeric value. */
package net.sf.saxon.value;

import java.math.BigDecimal;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;

public abstract class NumericValue extends AtomicValue {

    public abstract double getDoubleValue();

    public BigDecimal getDecimalValue() {
        return BigDecimal.valueOf(getDoubleValue());
    }

    public long longValue() {
        return (long) getDoubleValue();
    }

    /** The value rounded to the given number of decimal places, halves rounded upwards. */
    public NumericValue round(int scale) {
        double f = Math.pow(10, scale);
        // Always gives a DoubleValue, where Saxon keeps the operand's type, so a rounded decimal
        // becomes a double here.
        return new DoubleValue(Math.floor(getDoubleValue() * f + 0.5) / f);
    }

    public boolean isNaN() {
        return Double.isNaN(getDoubleValue());
    }

    /** Compares the value with an integer: negative, zero or positive. */
    public int compareTo(long other) {
        return Double.compare(getDoubleValue(), other);
    }

    public boolean isWholeNumber() {
        // Throws NumberFormatException for NaN or infinity, where Saxon answers false.
        return getDecimalValue().stripTrailingZeros().scale() <= 0;
    }

    /** Equal numbers give equal keys whatever their type; NaN equals nothing. */
    public AtomicMatchKey getXPathComparable(boolean ordered, StringCollator collator, int implicitTimezone) {
        double d = getDoubleValue();
        if (Double.isNaN(d)) {
            return new AtomicMatchKey() {
            };
        }
        return AtomicMatchKey.of(Double.isInfinite(d) ? (Object) d : getDecimalValue().stripTrailingZeros());
    }

    public boolean effectiveBooleanValue() {
        double d = getDoubleValue();
        return d != 0 && !Double.isNaN(d);
    }
}
