package com.welromex.ee.schema;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Class DigitsFacet represents a facet of a simple type definition: either totalDigits or fractionDigits. This facet
 * can be applied to {@link net.sf.saxon.value.DecimalValue} or to a subtype of the number only.
 */

public abstract class DigitsFacet extends Facet {

    private int requiredValue;

    /**
     * Set the required value of the facet. <BR>
     *
     * @param value the required value of the facet
     */
    public abstract void setValue(String value) throws SchemaException;

    /**
     * Get the required value of the facet.
     *
     * @return the required value of the facet
     */
    public String getValue() {
        // Returns the decimal form of the stored int, for example "5".
        return requiredValue + "";
    }

    /**
     * Get the value, as an integer
     * @return the int value of the facet
     */

    public int getNumericValue() {
        return requiredValue;
    }

    /**
     * Set the value, as an integer
     * @param value the int value of the facet
     */

    public void setNumericValue(int value) {
        this.requiredValue = value;
    }

    /**
     * Check that the facet is consistent with the base type.
     * Allowed on atomic types derived from decimal or integer.
     *
     * @param type the user-defined simple type whose facets are being validated
     * @param base the type against which the restriction is defined (the base type)
     * @param compiler Handle through which the schema compiler can be accessed
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base,
                                      SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        // Both digits facets apply only to atomic base types. A list or union base is rejected
        // first.
        if (!base.isAtomicType()) {
            throw new SchemaException("The " + getName() + " facet is not available on the non-atomic type " +
                    type.getDescription());
        }
        int primitive = ((AtomicType) base).getPrimitiveType();
        // Only two primitive types are accepted. Any other primitive raises a SchemaException
        // naming the base type.
        switch (primitive) {
            case StandardNames.XS_INTEGER:
            case StandardNames.XS_DECIMAL:
                break;
            default:
                throw new SchemaException("The " + getName() +
                        " facet is not allowed on a type derived from the type " +
                        base.getDescription());
        }
    }

    /**
     * Counts the digits before and after the point, with a leading zero not counted. For example
     * "123.45" gives before 3 and after 2, so totalDigits needs at least 5. "0.5" gives before 0
     * and after 1. A sign is stripped first. Non-decimal values always fail.
     */
    public boolean testAtomicValue(AtomicValue value) {
        if (value instanceof DecimalValue) {
            String s = value.getStringValue();
            if (s.charAt(0) == '-') {
                s = s.substring(1);
            }
            int dot = s.indexOf('.');
            int before, after;
            if (dot < 0) {
                before = s.length();
                if (s.charAt(0) == '0') {
                    before--;
                }
                after = 0;
            } else {
                before = dot;
                after = s.length() - before - 1;
                if (s.charAt(0) == '0') {
                    before--;
                }
            }
            // TotalDigitsFacet checks the sum of both counts. Any other subclass checks only the
            // digits after the point.
            if (this instanceof TotalDigitsFacet) {
                return before + after <= requiredValue;
            } else {
                return after <= requiredValue;
            }

        } else {
            return false;
        }
    }

    public Function getFacetAsFunctionItem(){
            Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments)
                    throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue(getName());
                } else if (key.equals("implementation")) {
                    return new ObjectValue<DigitsFacet>(DigitsFacet.this);
                } else if (key.equals("value")) {
                    // totalDigits is reported as a positive integer and fractionDigits as a
                    // non-negative integer.
                    BuiltInAtomicType type = DigitsFacet.this instanceof TotalDigitsFacet ? BuiltInAtomicType.POSITIVE_INTEGER : BuiltInAtomicType.NON_NEGATIVE_INTEGER;
                    return new Int64Value(requiredValue, type, false);
                } else if (key.equals("fixed")) {
                    return BooleanValue.get(isFixed());
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };

        return new CallableFunction(1, callable, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }
}
