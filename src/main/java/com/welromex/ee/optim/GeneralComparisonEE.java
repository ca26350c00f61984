/*
 * Adds no behaviour to the inherited general comparison. The constructor passes both operands and
 * the operator through unchanged, so only the expression name sets this class apart.
 */
package com.welromex.ee.optim;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;

/**
 * The enterprise edition's general comparison, such as {@code A = B}. It is what the optimizer
 * falls back to when an indexed filter can no longer use its index, and it is exported as gcEE.
 */
public class GeneralComparisonEE extends GeneralComparison {

    public GeneralComparisonEE(Expression p0, int operator, Expression p1) {
        super(p0, operator, p1);
    }

    @Override
    public String getExpressionName() {
        // The name gcEE keeps this class distinct from the base comparison wherever expressions
        // are identified by name.
        return "gcEE";
    }
}
