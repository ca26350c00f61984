/* Stand-in for the host engine's StaticFunctionCall: a call on a function known statically. */
package net.sf.saxon.expr;

import net.sf.saxon.om.Function;

public abstract class StaticFunctionCall extends Expression {

    public abstract Function getTargetFunction();

    public abstract Expression[] getArguments();
}
