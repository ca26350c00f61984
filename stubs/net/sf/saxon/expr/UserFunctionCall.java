/* Stand-in for the host engine's UserFunctionCall, with only the members this project calls. */
package net.sf.saxon.expr;

import net.sf.saxon.expr.instruct.UserFunction;

public abstract class UserFunctionCall extends Expression {

    public abstract UserFunction getFunction();

    public abstract Expression getArg(int n);
}
