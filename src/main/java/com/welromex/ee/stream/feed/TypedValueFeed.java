/*
 * Turns each item it receives into its atomized typed value. Grounded items are handled directly
 * by processGroundedItem. A streamed parent node gets a PendingTypedValue that collects text into
 * a buffer. On deliver() that text becomes the node's string value, and the node is then atomized
 * through its own type annotation.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;

/**
 * TypedValueFeed delivers the typed value (the atomized value) of each item it receives
 */

public class TypedValueFeed extends AbsorptionFeed {

    public TypedValueFeed(Feed result, XPathContext context) {
        super(result, context);
    }


    protected AbsorptionFeed.PendingItem makePendingItem(final int sequenceNr, FleetingParentNode node) {
        return new PendingTypedValue(sequenceNr, node);
    }

    protected Sequence processGroundedItem(Item item) throws XPathException {
        // Atomic values pass through unchanged, and nodes and arrays atomize themselves. Any other
        // kind of item is reported through dynamicError with code FOTY0013 and yields null.
        if (item instanceof AtomicValue) {
            return item;
        } else if (item instanceof NodeInfo) {
            return item.atomize();
        } else if (item instanceof ArrayItem) {
            return item.atomize();
        } else {
            dynamicError(new XPathException("Cannot atomize item of type " + Type.displayTypeName(item), "FOTY0013"));
            return null;
        }
    }

    private static class PendingTypedValue extends AbsorptionFeed.PendingItem {

        public FastStringBuffer buffer = new FastStringBuffer(100);
        public FleetingParentNode node;

        public PendingTypedValue(int sequence, FleetingParentNode node) {
            super(sequence);
            this.node = node;
        }

        public Receiver getGatherer() {
            return new StringValueGatherer(buffer);
        }

        public Sequence deliver() throws XPathException {
            // Storing the gathered text on the node first gives the node a string value by the
            // time atomize() asks its type annotation to atomize it.
            node.setStringValue(buffer);
            return node.atomize();

        }

        public void rollback() {
            buffer.setLength(0);
        }
    }

}
