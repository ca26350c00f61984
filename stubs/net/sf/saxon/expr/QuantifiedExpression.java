/* Stand-in for the host engine's QuantifiedExpression: "some/every $v in S satisfies T". */
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;

public class QuantifiedExpression extends Expression implements LocalBinding {

    private final int operator;
    private final StructuredQName name;
    private final int slot;
    private final Operand sequence;
    private final Operand action;

    public QuantifiedExpression(int operator, StructuredQName name, int slot, Expression sequence) {
        this.operator = operator;
        this.name = name;
        this.slot = slot;
        this.sequence = new Operand(this, sequence, new OperandRole(0, OperandUsage.TRANSMISSION));
        this.action = new Operand(this, null, new OperandRole(OperandRole.HIGHER_ORDER, OperandUsage.INSPECTION));
    }

    /** The action may refer to the variable that this expression binds. */
    public void setAction(Expression action) {
        this.action.setChildExpression(action);
    }

    /** Token.SOME or Token.EVERY. */
    public int getOperator() {
        return operator;
    }

    public Expression getSequence() {
        return sequence.getChildExpression();
    }

    public Expression getAction() {
        return action.getChildExpression();
    }

    public StructuredQName getVariableQName() {
        return name;
    }

    public int getLocalSlotNumber() {
        return slot;
    }

    public Iterable<Operand> operands() {
        return operandList(sequence, action);
    }

    public ItemType getItemType() {
        return BuiltInAtomicType.BOOLEAN;
    }

    public Expression copy(RebindingMap rebindings) {
        QuantifiedExpression copy = new QuantifiedExpression(operator, name, slot, getSequence().copy(rebindings));
        // References in the copied action keep this expression as their binding; Saxon rebinds
        // them to the copy.
        copy.setAction(getAction().copy(rebindings));
        return copy;
    }
}
