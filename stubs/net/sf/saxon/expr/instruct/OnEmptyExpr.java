/* Stand-in for the host engine's OnEmptyExpr: xsl:on-empty: content used only if the rest of its sequence constructor is empty. */
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class OnEmptyExpr extends Instruction {

    private final Operand base;

    public OnEmptyExpr(Expression base) {
        this.base = new Operand(this, base, new OperandRole(0, OperandUsage.TRANSMISSION));
    }

    public Iterable<Operand> operands() {
        return operandList(base);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return base.getChildExpression().iterate(context);
    }

    public Expression copy(RebindingMap rebindings) {
        return new OnEmptyExpr(base.getChildExpression().copy(rebindings));
    }

    public String getStreamerName() {
        return "OnEmpty";
    }
}
