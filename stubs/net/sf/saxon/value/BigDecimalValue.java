/* Stand-in for the host engine's BigDecimalValue: an xs:decimal. */
package net.sf.saxon.value;

import java.math.BigDecimal;

import net.sf.saxon.type.BuiltInAtomicType;

public class BigDecimalValue extends DecimalValue {

    private final BigDecimal value;

    public BigDecimalValue(BigDecimal value) {
        this.value = value;
    }

    public CharSequence getStringValueCS() {
        return value.stripTrailingZeros().toPlainString();
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.DECIMAL;
    }

    public double getDoubleValue() {
        return value.doubleValue();
    }

    public BigDecimal getDecimalValue() {
        return value;
    }
}
