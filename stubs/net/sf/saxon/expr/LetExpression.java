/* Stand-in for the host engine's LetExpression: binds a local variable, then evaluates its action. */
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceExtent;

public class LetExpression extends Expression implements LocalBinding {

    private StructuredQName name;
    private final Operand sequenceOp = new Operand(this, null, OperandRole.ATOMIC_SEQUENCE);
    private final Operand actionOp = new Operand(this, null, OperandRole.ATOMIC_SEQUENCE);
    private int slot;
    private boolean needsEagerEvaluation;

    public void setVariableQName(StructuredQName name) {
        this.name = name;
    }

    public StructuredQName getVariableQName() {
        return name;
    }

    public void setSequence(Expression sequence) {
        sequenceOp.setChildExpression(sequence);
    }

    public Expression getSequence() {
        return sequenceOp.getChildExpression();
    }

    public void setAction(Expression action) {
        actionOp.setChildExpression(action);
    }

    public Expression getAction() {
        return actionOp.getChildExpression();
    }

    public void setSlotNumber(int slot) {
        this.slot = slot;
    }

    public int getLocalSlotNumber() {
        return slot;
    }

    public void setNeedsEagerEvaluation(boolean eager) {
        needsEagerEvaluation = eager;
    }

    public Iterable<Operand> operands() {
        return operandList(sequenceOp, actionOp);
    }

    public ItemType getItemType() {
        return getAction().getItemType();
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // The sequence is always evaluated eagerly, and the needsEagerEvaluation flag is never
        // read; Saxon evaluates lazily unless that flag is set.
        context.setLocalVariable(slot, SequenceExtent.makeSequenceExtent(getSequence().iterate(context)));
        return getAction().iterate(context);
    }

    public Expression copy(RebindingMap rebindings) {
        // The eager flag is not carried over to the copy.
        LetExpression let = new LetExpression();
        let.setVariableQName(name);
        let.setSlotNumber(slot);
        let.setSequence(getSequence().copy(rebindings));
        let.setAction(getAction().copy(rebindings));
        return let;
    }

    public String getExpressionName() {
        return "let";
    }
}
