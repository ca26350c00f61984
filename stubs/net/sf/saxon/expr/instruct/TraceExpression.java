/* Stand-in for the host engine's TraceExpression, with only the members this project calls. */
package net.sf.saxon.expr.instruct;

public abstract class TraceExpression extends Instruction {
}
