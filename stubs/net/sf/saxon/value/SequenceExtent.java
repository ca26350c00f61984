/* Stand-in for the host engine's SequenceExtent: a sequence held in a list. */
package net.sf.saxon.value;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

public class SequenceExtent implements GroundedValue {

    private final List<? extends Item> items;

    public SequenceExtent(List<? extends Item> items) {
        this.items = items;
    }

    public static GroundedValue makeSequenceExtent(SequenceIterator iter) throws XPathException {
        List<Item> list = new ArrayList<>();
        for (Item item; (item = iter.next()) != null; ) {
            list.add(item);
        }
        return new SequenceExtent(list);
    }

    public static GroundedValue makeSequenceExtent(List<? extends Item> items) {
        return new SequenceExtent(new ArrayList<>(items));
    }

    public Item head() {
        return items.isEmpty() ? null : items.get(0);
    }

    public ListIterator iterate() {
        return new ListIterator(items);
    }

    public Item itemAt(int n) {
        return n >= 0 && n < items.size() ? items.get(n) : null;
    }

    public GroundedValue subsequence(int start, int length) {
        int from = Math.max(start, 0);
        int to = (int) Math.min((long) start + length, items.size());
        return from >= to ? EmptySequence.getInstance() : new SequenceExtent(items.subList(from, to));
    }

    public int getLength() {
        return items.size();
    }

    public CharSequence getStringValueCS() throws XPathException {
        return SequenceTool.getStringValue(this);
    }

    public String getStringValue() throws XPathException {
        return SequenceTool.getStringValue(this);
    }

    public boolean effectiveBooleanValue() throws XPathException {
        return ExpressionTool.effectiveBooleanValue(iterate());
    }

    public GroundedValue reduce() {
        return items.size() == 1 ? items.get(0) : items.isEmpty() ? EmptySequence.getInstance() : this;
    }
}
