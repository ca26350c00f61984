package com.welromex.ee.extfn;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 *  saxon:stream() is an identity function that provides an extra hint to the stylesheet
 *  compiler that the argument expression should be optimized for streaming.
 */
public class StreamFn extends SystemFunction {
    public StreamFn() {
    }


    /**
     * Make an expression that calls this function
     *
     * @param arguments the supplied arguments to the function call
     * @return either a FunctionCall, or an expression equivalent to a call on this function
     */
    @Override
    public Expression makeFunctionCall(Expression... arguments) {
        // The anonymous subclass switches the visitor into streaming mode before the call and its
        // argument are optimized.
        return new SystemFunctionCall(this, arguments) {
            @Override
            public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType) throws XPathException {
                visitor.setOptimizeForStreaming(true);
                return super.optimize(visitor, contextItemType);
            }
        };
    }

    @Override
    public Expression makeOptimizedFunctionCall(
            ExpressionVisitor visitor, ContextItemStaticInfo contextInfo, Expression... arguments)
            throws XPathException {
        final Optimizer opt = visitor.getConfiguration().obtainOptimizer();
        // A null result means the optimizer could not produce a streamable form of the argument.
        Expression result = opt.optimizeSaxonStreamFunction(visitor, contextInfo, arguments[0]);
        if (result == null) {
            // When the streamingFallback feature is on, the hint is dropped and the argument is
            // evaluated as an ordinary expression. Otherwise the call is a static error XTSE3430.
            if (visitor.getConfiguration().getBooleanProperty("http://saxon.sf.net/feature/streamingFallback")) {
                return arguments[0];
            } else {
                throw new XPathException("The argument to saxon:stream() has the wrong form for streaming to be possible", "XTSE3430");
            }
        } else if (result.isCallOn(StreamFn.class)) {
            return ((SystemFunctionCall)result).getArg(0);
        } else {
            return result;
        }
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Every call is meant to be rewritten at compile time, so reaching this dynamic path is
        // always an error.
        throw new XPathException("The function saxon:stream() cannot be called dynamically");
    }
}
