/*
 * processGroundedItem turns each grounded item into a value at once. The value goes straight out
 * unless a streamed node is still open, in which case it queues behind that node. A streamed node
 * gets a PendingItem from the subclass, and the PendingItem's gatherer receives the node's
 * content. When the node ends, deliver() fills the node's reserved slot. The queue is flushed to
 * the result only when no streamed node is open, so output always keeps input order.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * A feed that turns each item or streamed node it receives into one value. The value of a
 * streamed node is gathered from its content and is known only when the node ends; values are
 * sent on in the order of their inputs.
 */
public abstract class AbsorptionFeed extends ItemFeed {

    /**
     * Values held back while a streamed node is open, in input order. A streamed node holds its
     * slot with its PendingItem, whose sequence number is the index of the slot.
     */
    protected final List<Object> valuesReadyToBeOutput = new ArrayList<>();
    /**
     * This holds the nodes that have started but not yet ended, innermost on top. Nested nodes end
     * in the reverse order of their starts, so pop returns the node that is ending.
     */
    private final Deque<PendingItem> openNodes = new ArrayDeque<>();

    public AbsorptionFeed(Feed result, XPathContext context) {
        super(result, context);
    }

    protected abstract PendingItem makePendingItem(int sequenceNr, FleetingParentNode node);

    protected abstract Sequence processGroundedItem(Item item) throws XPathException;

    @Override
    public void processItem(Item item) throws XPathException {
        Sequence value = processGroundedItem(item);
        // An empty queue means that no streamed node is open.
        if (valuesReadyToBeOutput.isEmpty()) {
            output(value);
        } else {
            valuesReadyToBeOutput.add(value);
        }
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) {
        // The slot index is the list size before the add. For example, with two values already
        // queued, the PendingItem gets 2 and occupies index 2.
        PendingItem pending = makePendingItem(valuesReadyToBeOutput.size(), node);
        valuesReadyToBeOutput.add(pending);
        openNodes.push(pending);
        return pending.getGatherer();
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        PendingItem pending = openNodes.pop();
        // The delivered value replaces the PendingItem in its slot, so once all nodes have ended
        // the list holds only Sequences and the cast below holds.
        valuesReadyToBeOutput.set(pending.sequence, pending.deliver());
        // With nested nodes, the value of an inner node waits until the outermost node ends.
        if (openNodes.isEmpty()) {
            for (Object value : valuesReadyToBeOutput) {
                output((Sequence) value);
            }
            valuesReadyToBeOutput.clear();
        }
    }

    private void output(Sequence value) throws XPathException {
        // A value may hold several items; all of them go to the result feed in order.
        SequenceIterator iter = value.iterate();
        processItems(iter, getResult());
    }

    /**
     * The value of a streamed node, gathered while the node is open.
     */
    public abstract static class PendingItem {

        final int sequence;

        public PendingItem(int sequence) {
            this.sequence = sequence;
        }

        public abstract Receiver getGatherer();

        public abstract Sequence deliver() throws XPathException;
    }
}
