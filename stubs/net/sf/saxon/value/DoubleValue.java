/* Stand-in for the host engine's DoubleValue: an xs:double. */
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

public class DoubleValue extends NumericValue {

    private final double value;

    public DoubleValue(double value) {
        this.value = value;
    }

    public CharSequence getStringValueCS() {
        if (Double.isInfinite(value)) {
            return value > 0 ? "INF" : "-INF";
        }
        // Gives 1000000.0 for 1e6 and 0 for -0, where XPath gives 1.0E6 and -0.
        return value == Math.rint(value) && Math.abs(value) < 1e6 ? Long.toString((long) value) : Double.toString(value);
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.DOUBLE;
    }

    public double getDoubleValue() {
        return value;
    }
}
