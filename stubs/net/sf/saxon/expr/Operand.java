/* Stand-in for the host engine's Operand: one operand of an expression, with its role. */
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.trans.XPathException;

public class Operand {

    private final Expression parent;
    private Expression child;
    private final OperandRole role;

    public Operand(Expression parent, Expression child, OperandRole role) {
        this.parent = parent;
        this.role = role;
        setChildExpression(child);
    }

    public Expression getChildExpression() {
        return child;
    }

    public void setChildExpression(Expression child) {
        this.child = child;
        if (child != null) {
            child.setParentExpression(parent);
        }
    }

    public void typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        setChildExpression(child.typeCheck(visitor, contextInfo));
    }

    public void optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        setChildExpression(child.optimize(visitor, contextInfo));
    }
}
