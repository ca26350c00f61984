/* Stand-in for the host engine's Atomizer: the typed values of the items of a sequence. */
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;

public class Atomizer extends Expression {

    private final Operand operand;

    public Atomizer(Expression sequence) {
        operand = new Operand(this, sequence, OperandRole.ATOMIC_SEQUENCE);
    }

    public Expression getBaseExpression() {
        return operand.getChildExpression();
    }

    public Iterable<Operand> operands() {
        return operandList(operand);
    }

    public ItemType getItemType() {
        // This reports any item type even though atomizing yields only atomic values; Saxon's
        // Atomizer reports an atomic type.
        return AnyItemType.getInstance();
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<AtomicValue> values = new ArrayList<>();
        SequenceIterator base = getBaseExpression().iterate(context);
        for (Item item; (item = base.next()) != null; ) {
            for (AtomicValue v : item.atomize()) {
                values.add(v);
            }
        }
        return new ListIterator(values);
    }

    public Expression copy(RebindingMap rebindings) {
        return new Atomizer(getBaseExpression().copy(rebindings));
    }

    public String getExpressionName() {
        return "data";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Atomizer && ((Atomizer) other).getBaseExpression().equals(getBaseExpression());
    }

    @Override
    public int hashCode() {
        return 31 + getBaseExpression().hashCode();
    }
}
