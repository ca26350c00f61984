/* Stand-in for the host engine's FloatValue: an xs:float. */
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

public class FloatValue extends NumericValue {

    private final float value;

    public FloatValue(float value) {
        this.value = value;
    }

    public CharSequence getStringValueCS() {
        // Whole numbers end in .0 here (3.0); XPath writes 3.
        return Float.isInfinite(value) ? (value > 0 ? "INF" : "-INF") : Float.toString(value);
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.FLOAT;
    }

    public double getDoubleValue() {
        return value;
    }
}
