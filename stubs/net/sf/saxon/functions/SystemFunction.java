/* Stand-in for the host engine's SystemFunction, with only the members this project calls. */
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public abstract class SystemFunction implements Function {

    private BuiltInFunctionSet.Entry details;
    private RetainedStaticContext retainedStaticContext;

    /** The name of the byte-code compiler for calls to this function, or null if it has none. */
    public String getCompilerName() {
        return null;
    }

    public BuiltInFunctionSet.Entry getDetails() {
        return details;
    }

    public void setDetails(BuiltInFunctionSet.Entry details) {
        this.details = details;
    }

    public RetainedStaticContext getRetainedStaticContext() {
        return retainedStaticContext;
    }

    public void setRetainedStaticContext(RetainedStaticContext retainedStaticContext) {
        this.retainedStaticContext = retainedStaticContext;
    }

    /** The static base URI of the call, or null if it has none. */
    public String getStaticBaseURIString() {
        return retainedStaticContext == null ? null : retainedStaticContext.getStaticBaseURIString();
    }

    public StructuredQName getFunctionName() {
        return details.name;
    }

    public int getArity() {
        return details.arity;
    }

    /** Functions whose evaluation the stand-in lacks refuse to run. */
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        throw new XPathException("Function " + getClass().getSimpleName() + " is not part of the host stand-in");
    }

    public Expression makeFunctionCall(Expression... arguments) {
        return new SystemFunctionCall(this, arguments);
    }
}
