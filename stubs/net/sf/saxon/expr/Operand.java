/* Stand-in for the host engine's Operand: one operand of an expression, with its role. */
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

public class Operand {

    private final Expression parent;
    private Expression child;
    private OperandRole role;

    public Operand(Expression parent, Expression child, OperandRole role) {
        this.parent = parent;
        this.role = role;
        setChildExpression(child);
    }

    public Expression getChildExpression() {
        return child;
    }

    /**
     * Unlike Saxon, which skips an unchanged child and resets the parent's cached static
     * properties, this stub only stores the child and links it to its parent.
     */
    public void setChildExpression(Expression child) {
        this.child = child;
        if (child != null) {
            child.setParentExpression(parent);
        }
    }

    public void setOperandRole(OperandRole role) {
        this.role = role;
    }

    public OperandUsage getUsage() {
        return role.getUsage();
    }

    public boolean setsNewFocus() {
        return role.setsNewFocus();
    }

    public boolean hasSameFocus() {
        return role.hasSameFocus();
    }

    public boolean isEvaluatedRepeatedly() {
        return role.isEvaluatedRepeatedly();
    }

    public boolean isInChoiceGroup() {
        return role.isInChoiceGroup();
    }

    public SequenceType getRequiredType() {
        return role.getRequiredType();
    }

    public void typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        setChildExpression(child.typeCheck(visitor, contextInfo));
    }

    public void optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        setChildExpression(child.optimize(visitor, contextInfo));
    }
}
