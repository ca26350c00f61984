/* Stand-in for the host engine's IntegratedFunctionCall, with only the members this project calls. */
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.ExtensionFunctionCall;

public abstract class IntegratedFunctionCall extends Expression {

    public abstract ExtensionFunctionCall getFunction();
}
