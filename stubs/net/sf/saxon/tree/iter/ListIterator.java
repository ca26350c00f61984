/* Stand-in for the host engine's ListIterator: iterates over the items of a list. */
package net.sf.saxon.tree.iter;

import java.util.List;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;

public class ListIterator implements UnfailingIterator, LookaheadIterator, LastPositionFinder {

    private final List<? extends Item> list;
    private int index = 0;

    public ListIterator(List<? extends Item> list) {
        this.list = list;
    }

    public Item next() {
        return index < list.size() ? list.get(index++) : null;
    }

    public boolean hasNext() {
        return index < list.size();
    }

    public int getLength() {
        return list.size();
    }

    /**
     * Omits the GROUNDED property that Saxon's ListIterator also reports.
     */
    public int getProperties() {
        return LOOKAHEAD | LAST_POSITION_FINDER;
    }

    public static class OfNodes extends ListIterator implements AxisIterator {

        public OfNodes(List<? extends NodeInfo> list) {
            super(list);
        }

        public NodeInfo next() {
            return (NodeInfo) super.next();
        }
    }
}
