/* Stand-in for the host engine's TailExpression: the expression E[position() >= n]. */
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.type.ItemType;

public class TailExpression extends Expression {

    private final Operand base;
    private final int start;

    public TailExpression(Expression base, int start) {
        this.base = new Operand(this, base, new OperandRole(0, OperandUsage.TRANSMISSION));
        this.start = start;
    }

    public int getStart() {
        return start;
    }

    public Iterable<Operand> operands() {
        return operandList(base);
    }

    public ItemType getItemType() {
        return base.getChildExpression().getItemType();
    }

    public Expression copy(RebindingMap rebindings) {
        return new TailExpression(base.getChildExpression().copy(rebindings), start);
    }

    public String getStreamerName() {
        return "TailExpression";
    }
}
