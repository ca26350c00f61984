package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.One;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ArrayIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;

/**
 * A grounded sequence held in an array, together with indexes built on demand for each distinct
 * use expression. The indexes live as long as this value does.
 */
public class IndexedValue implements GroundedValue {

    private Item[] value = null;
    /**
     * Only the first end slots of value hold items; the array may be longer.
     */
    private int end;
    /**
     * These two lists run in parallel: indexes.get(i) belongs to indexedExpressions.get(i). Both
     * are read and changed only while holding the lock on this.
     */
    private List<Expression> indexedExpressions = new ArrayList<>(3);
    private List<MultiIndex> indexes = new ArrayList<>(3);


    public IndexedValue(SequenceIterator iter) throws XPathException {
        if ((iter.getProperties() & SequenceIterator.LAST_POSITION_FINDER) == 0) {
            Item[] array = new Item[20];
            Item it;
            int used = 0;
            while ((it = iter.next()) != null) {
                // Grows when only one free slot remains. For example, 19 items in 20 slots grows
                // the array to 38, then 37 items grows it to 74.
                if (used >= array.length - 1) {
                    array = Arrays.copyOf(array, used * 2);
                }
                array[used++] = it;
            }
            // Spare capacity is trimmed only when it exceeds 2000 slots. For example, 2400 items
            // in 4610 slots is trimmed, but 1200 items in 2306 slots is kept.
            if (array.length - used > 2000) {
                array = Arrays.copyOf(array, used);
            }
            value = array;
            end = used;
        } else {
            // The array is sized exactly to the reported length, so the iterator must not deliver
            // more items than that.
            end = ((LastPositionFinder)iter).getLength();
            value = new Item[end];
            int i = 0;
            Item it;
            while ((it = iter.next()) != null) {
                value[i++] = it;
            }
        }
    }

    /**
     * Return an iterator over this sequence.
     *
     * @return the required SequenceIterator, positioned at the start of the
     *         sequence
     */
    @Override
    public UnfailingIterator iterate() {
        return new ArrayIterator(value, 0, end);
    }

    @Override
    public Item itemAt(int n) {
        // An out-of-range position returns null rather than throwing.
        if (n < 0 || n >= end) {
            return null;
        }
        return value[n];
    }

    @Override
    public int getLength() {
        return end;
    }

    /**
     * Find those items in this sequence whose value of the use expression matches one of the supplied values.
     *
     * @param use - the expression that must be evaluated with each item of the underlying sequence
     * @param values - the values to compare with the value of the use expression for each item of the sequence
     * @param convertUntypedToOther set to true when untyped atomic values are to be converted to the type of the other
     *                              operand
     * @param firstOnly set to true when the caller is interested only in locating the first item that matches
     * @param comparer implements the collation and comparison rules for the comparison
     * @param context the XPath dynamic evaluation context
     * @exception XPathException if any error occurs
     */

    public SequenceIterator findItems(Expression use, SequenceIterator values, boolean convertUntypedToOther, boolean firstOnly, AtomicComparer comparer, XPathContext context) throws XPathException {

        // Look for an index already built for this use expression: first by identity, then by equality.
        // A new index is created only if neither finds one.

        MultiIndex index = null;
        // Lookup and registration happen under one lock, so two callers cannot both register a new
        // index for the same instance.
        synchronized (this) {
            for (int i = 0; i < indexedExpressions.size(); i++) {
                Expression indexed = indexedExpressions.get(i);
                if (indexed == use) {
                    index = indexes.get(i);
                    break;
                }
            }
            if (index == null) {
                for (int i = 0; i < indexedExpressions.size(); i++) {
                    Expression indexed = indexedExpressions.get(i);
                    if (indexed.equals(use)) {
                        index = indexes.get(i);
                        // remember this instance so the identity test finds it next time
                        indexedExpressions.add(use);
                        indexes.add(index);
                        break;
                    }
                }
                if (index == null) {
                    // The index is registered before use, so later calls share it, whether or not
                    // it has been filled yet.
                    index = new MultiIndex(this);
                    indexedExpressions.add(use);
                    indexes.add(index);
                }
            }
        }

        // This runs outside the lock. Only the collator of the comparer is passed on.
        return index.findItems(use, values, convertUntypedToOther, firstOnly, comparer.getCollator(), context);

    }

    @Override
    public GroundedValue subsequence(int start, int length) {
        // A negative start is clamped to 0, and the length is clipped to the remaining items. For
        // example, with end 5, start 3 and length 10, the result is 2 items.
        if (start < 0) {
            start = 0;
        }
        if (length > end - start) {
            length = end - start;
        }
        if (length <= 0) {
            return EmptySequence.getInstance();
        }
        return new SequenceExtent(Arrays.asList(value).subList(start, start + length));
    }


    @Override
    public boolean effectiveBooleanValue() throws XPathException {
        return ExpressionTool.effectiveBooleanValue(iterate());
    }

    @Override
    public String getStringValue() throws XPathException {
        return SequenceTool.getStringValue(this);
    }

    @Override
    public CharSequence getStringValueCS() throws XPathException {
        return SequenceTool.getStringValue(this);
    }

    @Override
    public Item head() {
        return value.length > 0 ? value[0] : null;
    }

    @Override
    public GroundedValue reduce() {
        int len = getLength();
        if (len == 0) {
            return EmptySequence.getInstance();
        } else if (len == 1) {
            Item item = itemAt(0);
            // A single item that is itself a GroundedValue is returned as is; any other item is
            // wrapped in One.
            if (item instanceof GroundedValue) {
                return (GroundedValue) item;
            } else {
                return new One<>(item);
            }
        } else {
            return this;
        }
    }
}
