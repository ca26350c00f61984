/* Stand-in for the host engine's FilterExpression: the expression B[P]. */
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.type.ItemType;

public class FilterExpression extends Expression {

    public static final OperandRole FILTER_PREDICATE =
            new OperandRole(OperandRole.USES_NEW_FOCUS | OperandRole.HIGHER_ORDER, OperandUsage.INSPECTION);

    private final Operand base;
    private final Operand filter;

    public FilterExpression(Expression base, Expression filter) {
        this.base = new Operand(this, base, OperandRole.FOCUS_CONTROLLING_SELECT);
        this.filter = new Operand(this, filter, FILTER_PREDICATE);
    }

    public Expression getBase() {
        return base.getChildExpression();
    }

    public Expression getFilter() {
        return filter.getChildExpression();
    }

    public Iterable<Operand> operands() {
        return operandList(base, filter);
    }

    public ItemType getItemType() {
        return getBase().getItemType();
    }

    /** The items of the base for which the predicate, evaluated with each as the focus, is true. */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        XPathContext c2 = context.newMinorContext();
        FocusTrackingIterator focus = new FocusTrackingIterator(getBase().iterate(context));
        c2.setCurrentIterator(focus);
        List<Item> selected = new ArrayList<>();
        for (Item item; (item = focus.next()) != null; ) {
            // Each predicate result is taken by its effective boolean value, so a number such as 3
            // keeps every non-zero case; Saxon keeps only the item at that position and yields
            // matches lazily, not from a list.
            if (getFilter().effectiveBooleanValue(c2)) {
                selected.add(item);
            }
        }
        return new ListIterator(selected);
    }

    public Expression copy(RebindingMap rebindings) {
        return new FilterExpression(getBase().copy(rebindings), getFilter().copy(rebindings));
    }

    public String getExpressionName() {
        return "filter";
    }
}
