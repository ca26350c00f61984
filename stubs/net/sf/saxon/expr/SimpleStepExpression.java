/* Stand-in for the host engine's SimpleStepExpression, with only the members this project calls. */
package net.sf.saxon.expr;

public abstract class SimpleStepExpression extends Expression {

    public abstract Expression getLhsExpression();

    public abstract Expression getRhsExpression();
}
