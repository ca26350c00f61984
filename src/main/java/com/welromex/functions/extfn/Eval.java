/*
 * Unwraps a compiled expression produced by expression() and runs it against the caller's context
 * item, so one compile can serve many evaluations.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

/**
 * Implements eval(): evaluates an expression prepared by expression(), with the context item of the
 * call. The arguments after the first are the values of the variables $p1 to $p9.
 */
public class Eval extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Evaluate.PreparedExpression expr = (Evaluate.PreparedExpression) ((ObjectValue<?>) arguments[0].head()).getObject();
        // Index 1 is passed because argument 0 holds the compiled expression itself; arguments 1
        // onwards become $p1, $p2 and so on.
        return expr.evaluate(context.getContextItem(), arguments, 1);
    }
}
