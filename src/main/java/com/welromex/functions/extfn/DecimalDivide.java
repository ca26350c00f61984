/*
 * Divides two numeric values as decimals and truncates the quotient to a given number of
 * fractional digits.
 */
package com.welromex.functions.extfn;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.NumericValue;

/**
 * Implements decimal-divide(): divides one decimal by another, keeping as many digits after the
 * decimal point as the third argument says and dropping the rest.
 */
public class DecimalDivide extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        NumericValue dividend = (NumericValue) arguments[0].head();
        NumericValue divisor = (NumericValue) arguments[1].head();
        // An empty first or second argument gives an empty result rather than an error.
        if (dividend == null || divisor == null) {
            return EmptySequence.getInstance();
        }
        BigDecimal d = divisor.getDecimalValue();
        if (d.signum() == 0) {
            throw new XPathException("Decimal divide by zero", "FOAR0001");
        }
        // The third argument must be a whole number within int range, or intValueExact throws
        // ArithmeticException.
        int precision = ((NumericValue) arguments[2].head()).getDecimalValue().intValueExact();
        // RoundingMode.DOWN truncates toward zero, so 10 divided by 3 with 2 gives 3.33. A
        // negative precision drops digits before the point, so 1234 divided by 1 with -2 gives
        // 1200.
        return new BigDecimalValue(dividend.getDecimalValue().divide(d, precision, RoundingMode.DOWN));
    }
}
