/* Stand-in for the host engine's ContextItemAccessorFunction: a function whose argument defaults to ".". */
package net.sf.saxon.functions;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;

public class ContextItemAccessorFunction extends SystemFunction {

    private final SystemFunction explicitForm;

    /** @param explicitForm the same function taking the context item as its argument */
    public ContextItemAccessorFunction(SystemFunction explicitForm) {
        this.explicitForm = explicitForm;
    }

    /** The call with the context item passed explicitly. */
    public Expression makeContextItemExplicit() {
        return new SystemFunctionCall(explicitForm, new ContextItemExpression());
    }
}
