/*
 * Evaluates a single expression to get one numeric operand for a comparison. Instances with equal
 * expressions are equal and have matching hash codes.
 */
package com.welromex.ee.trans;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;

/**
 * A characteristic: the numeric value of an operand of a numeric comparison
 */

public class NumericComparisonOperand extends Characteristic<NumericValue> {

    Expression exp;

    public NumericComparisonOperand(Expression exp) {
        this.exp = exp;
    }

    @Override
    public NumericValue evaluate(XPathContext context) throws XPathException {
        // The expression is evaluated as a single item and cast directly to NumericValue. An empty
        // result comes back as null.
        return (NumericValue)exp.evaluateItem(context);
    }

    @Override
    public int hashCode() {
        return exp.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NumericComparisonOperand && exp.equals(((NumericComparisonOperand)obj).exp);
    }

    @Override
    public String toString() {
        return exp.toString();
    }
}
