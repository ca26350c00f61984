/* Stand-in for the host engine's Converter: casts atomic values between the built-in types. */
package net.sf.saxon.type;

import java.math.BigDecimal;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

public final class Converter {

    private static final String DECIMAL = "[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)";

    private Converter() {
    }

    public static ConversionResult convert(AtomicValue value, BuiltInAtomicType target, ConversionRules rules) {
        if (value.getPrimitiveType() == target) {
            return value;
        }
        String s = value.getStringValue().trim();
        if (target == BuiltInAtomicType.STRING) {
            return new StringValue(value.getStringValue());
        } else if (target == BuiltInAtomicType.UNTYPED_ATOMIC) {
            return new UntypedAtomicValue(value.getStringValue());
        } else if (value instanceof NumericValue && target.isNumeric()) {
            NumericValue n = (NumericValue) value;
            return target == BuiltInAtomicType.DOUBLE ? new DoubleValue(n.getDoubleValue())
                    : target == BuiltInAtomicType.FLOAT ? new FloatValue((float) n.getDoubleValue())
                    : target == BuiltInAtomicType.DECIMAL ? new BigDecimalValue(n.getDecimalValue())
                    : new Int64Value(n.getDecimalValue().longValue());
        } else if (target == BuiltInAtomicType.DOUBLE && s.matches("-?INF|NaN|" + DECIMAL + "([eE][+-]?[0-9]+)?")) {
            return new DoubleValue(s.equals("INF") ? Double.POSITIVE_INFINITY
                    : s.equals("-INF") ? Double.NEGATIVE_INFINITY : Double.parseDouble(s));
        } else if (target == BuiltInAtomicType.DECIMAL && s.matches(DECIMAL)) {
            return new BigDecimalValue(new BigDecimal(s));
        } else if (target == BuiltInAtomicType.INTEGER && s.matches("[+-]?[0-9]+")) {
            // Digits beyond the range of a long make Long.parseLong throw NumberFormatException,
            // where Saxon returns a big-integer value.
            return new Int64Value(Long.parseLong(s));
        } else if (target == BuiltInAtomicType.BOOLEAN && s.matches("true|false|1|0")) {
            return BooleanValue.get(s.equals("true") || s.equals("1"));
        }
        // Strings fail for every other target, including xs:float, which Saxon parses. Numbers
        // cast to xs:boolean fail too, where Saxon maps zero and NaN to false.
        return new ValidationFailure("Cannot convert " + value.getPrimitiveType() + " \"" + value.getStringValue()
                + "\" to " + target);
    }

    /** Converts a value, by its string form, to any atomic type, built in or not. */
    public static AtomicValue convert(AtomicValue value, AtomicType target, ConversionRules rules) throws XPathException {
        return target.getTypedValue(value.getStringValueCS(), null, rules).head();
    }
}
