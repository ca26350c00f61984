/* Stand-in for the host engine's SlashExpression, with only the members this project calls. */
package net.sf.saxon.expr;

public abstract class SlashExpression extends Expression {

    public abstract Expression getActionExpression();

    public abstract void setStep(Expression step);
}
