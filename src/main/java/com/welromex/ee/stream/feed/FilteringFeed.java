/*
 * Passes on only the items and streamed nodes that a filter accepts. Each offered item, node or
 * not, gets the next position, counted from 1 and reset on open, and the filter answers with a
 * code. A stack of booleans records whether each started node was passed on, so the matching end
 * call reaches the result only when its start did.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import java.util.ArrayDeque;
import java.util.Deque;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A feed that passes on the items, and streamed nodes, that a filter accepts, counting their
 * positions from 1.
 */
public class FilteringFeed extends ItemFeed {

    /**
     * Decides for each item, given its position, whether it is passed on.
     */
    public interface Filter {
        /**
         * @return 1 to pass the item on, 0 to drop it, 2 to drop it and every item after it
         */
        int matches(Item item, int position) throws XPathException;
    }

    private final Filter filter;
    /**
     * Counts every item and node offered to the filter, including rejected ones.
     */
    private int position;
    /**
     * Set once the filter answers 2; after that the filter is never called again.
     */
    private boolean done;
    /**
     * One entry per streamed node started and not yet ended.
     */
    private final Deque<Boolean> passedNodes = new ArrayDeque<>();

    public FilteringFeed(Filter filter, Feed result, XPathContext context) {
        super(result, context);
        this.filter = filter;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        position = 0;
        done = false;
    }

    /**
     * Example: a filter answering 1, 1, 2 passes items 1 and 2 and drops item 3; item 4 and later
     * are dropped without calling the filter.
     */
    private boolean accept(Item item) throws XPathException {
        if (!done) {
            int match = filter.matches(item, ++position);
            done = match == 2;
            return match == 1;
        }
        return false;
    }

    @Override
    public void processItem(Item item) throws XPathException {
        if (accept(item)) {
            getResult().processItem(item);
        }
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        boolean passed = accept(node);
        // Pushed even when the node is rejected, so every end call pops the entry of its own
        // start.
        passedNodes.push(passed);
        return passed ? getResult().startSelectedParentNode(node, locationId) : null;
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (passedNodes.pop()) {
            getResult().endSelectedParentNode(locationId);
        }
    }
}
