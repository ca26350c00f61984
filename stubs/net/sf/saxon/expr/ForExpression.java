/* Stand-in for the host engine's ForExpression: "for $x in S return E". */
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.type.ItemType;

public class ForExpression extends Expression implements LocalBinding {

    private final StructuredQName name;
    private final int slot;
    private final Operand sequence;
    private final Operand action;

    public ForExpression(StructuredQName name, int slot, Expression sequence) {
        this.name = name;
        this.slot = slot;
        this.sequence = new Operand(this, sequence, new OperandRole(0, OperandUsage.TRANSMISSION));
        this.action = new Operand(this, null, new OperandRole(OperandRole.HIGHER_ORDER, OperandUsage.TRANSMISSION));
    }

    /** The action may refer to the variable that this expression binds. */
    public void setAction(Expression action) {
        this.action.setChildExpression(action);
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

    public String getVariableName() {
        return name.getDisplayName();
    }

    public int getLocalSlotNumber() {
        return slot;
    }

    public Iterable<Operand> operands() {
        return operandList(sequence, action);
    }

    public ItemType getItemType() {
        return getAction().getItemType();
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<Item> results = new ArrayList<>();
        SequenceIterator in = getSequence().iterate(context);
        for (Item item; (item = in.next()) != null; ) {
            context.setLocalVariable(slot, item);
            // The whole result is built in a list before it is returned; Saxon maps each input
            // item lazily.
            SequenceIterator out = getAction().iterate(context);
            for (Item r; (r = out.next()) != null; ) {
                results.add(r);
            }
        }
        return new ListIterator(results);
    }

    public Expression copy(RebindingMap rebindings) {
        ForExpression copy = new ForExpression(name, slot, getSequence().copy(rebindings));
        // References in the copied action still name this expression as their binding, because the
        // reference copies here ignore the rebindings; Saxon rebinds them to the copy.
        copy.setAction(getAction().copy(rebindings));
        return copy;
    }

    public String getStreamerName() {
        return "ForExpression";
    }

    public String toShortString() {
        return "for $" + getVariableName() + " in " + getSequence().toShortString() + " return " + getAction().toShortString();
    }
}
