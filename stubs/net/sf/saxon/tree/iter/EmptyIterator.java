/* Stand-in for the host engine's EmptyIterator, with only the members this project calls. */
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;

public class EmptyIterator implements UnfailingIterator, LookaheadIterator {

    private static final EmptyIterator INSTANCE = new EmptyIterator();

    public static EmptyIterator getInstance() {
        return INSTANCE;
    }

    public static EmptyIterator emptyIterator() {
        return INSTANCE;
    }

    public Item next() {
        return null;
    }

    public boolean hasNext() {
        return false;
    }

    public static class OfNodes extends EmptyIterator implements AxisIterator {

        public static final OfNodes THE_INSTANCE = new OfNodes();

        public NodeInfo next() {
            return null;
        }
    }
}
