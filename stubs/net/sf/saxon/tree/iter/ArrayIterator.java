/* Stand-in for the host engine's ArrayIterator: iterates over part of an array of items. */
package net.sf.saxon.tree.iter;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.om.Item;

public class ArrayIterator implements UnfailingIterator, LastPositionFinder, LookaheadIterator {

    private final Item[] items;
    private int index;
    private final int start;
    private final int end;

    public ArrayIterator(Item[] items, int start, int end) {
        this.items = items;
        this.index = start;
        this.start = start;
        this.end = end;
    }

    public Item next() {
        return index < end ? items[index++] : null;
    }

    public boolean hasNext() {
        return index < end;
    }

    public int getLength() {
        return end - start;
    }

    /**
     * Omits the GROUNDED property that Saxon's ArrayIterator also reports.
     */
    public int getProperties() {
        return LAST_POSITION_FINDER | LOOKAHEAD;
    }
}
