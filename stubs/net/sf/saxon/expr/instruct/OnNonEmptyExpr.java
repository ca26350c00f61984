/* Stand-in for the host engine's OnNonEmptyExpr: xsl:on-non-empty: content used only if the rest of its sequence constructor is not empty. */
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class OnNonEmptyExpr extends Instruction {

    private final Operand base;

    public OnNonEmptyExpr(Expression base) {
        this.base = new Operand(this, base, new OperandRole(0, OperandUsage.TRANSMISSION));
    }

    public Iterable<Operand> operands() {
        return operandList(base);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return base.getChildExpression().iterate(context);
    }

    public Expression copy(RebindingMap rebindings) {
        return new OnNonEmptyExpr(base.getChildExpression().copy(rebindings));
    }

    public String getStreamerName() {
        return "OnNonEmpty";
    }
}
