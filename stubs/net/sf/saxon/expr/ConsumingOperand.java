/* Stand-in for the host engine's ConsumingOperand: marks the operand that reads the streamed input. */
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

public class ConsumingOperand extends Expression {

    private final Operand operand;

    public ConsumingOperand(Expression base) {
        operand = new Operand(this, base, OperandRole.ATOMIC_SEQUENCE);
    }

    public Operand getOperand() {
        return operand;
    }

    public Iterable<Operand> operands() {
        return operandList(operand);
    }

    public ItemType getItemType() {
        return operand.getChildExpression().getItemType();
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return operand.getChildExpression().iterate(context);
    }

    public Expression copy(RebindingMap rebindings) {
        return new ConsumingOperand(operand.getChildExpression().copy(rebindings));
    }
}
