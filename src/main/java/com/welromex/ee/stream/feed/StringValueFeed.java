/*
 * Turns each item it receives into an xs:string built from that item's string value. Grounded
 * items are converted at once. A streamed parent node gets a pending entry whose gatherer writes
 * into that entry's buffer, and deliver() wraps the buffer as a string value. The AbsorptionFeed
 * superclass runs the pending-item lifecycle and passes results on to the downstream feed.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.StringValue;

/**
 * StringValueFeed delivers the string value of each item it receives
 */

public class StringValueFeed extends AbsorptionFeed {

    public StringValueFeed(Feed result, XPathContext context) {
        super(result, context);
    }


    @Override
    protected AbsorptionFeed.PendingItem makePendingItem(final int sequenceNr, FleetingParentNode node) {
        return new PendingStringValue(valuesReadyToBeOutput.size(), node);
    }

    protected Sequence processGroundedItem(Item item) throws XPathException {
        return StringValue.makeStringValue(item.getStringValueCS());
    }

    @Override
    public void close() throws XPathException {
        // The downstream feed is closed only when this feed has not failed, so after a failure the
        // result is left open.
        if (!hasFailed()) {
            getResult().close();
        }
    }

    private class PendingStringValue extends AbsorptionFeed.PendingItem {

        public FastStringBuffer buffer = new FastStringBuffer(100);
        public FleetingParentNode node;

        public PendingStringValue(int sequence, FleetingParentNode node) {
            super(sequence);
            this.node = node;
        }

        public Receiver getGatherer() {
            return new StringValueGatherer(buffer);
        }

        public Sequence deliver() throws XPathException {
            // Note, even if the node being atomized is (under the covers) untyped, the result value is always a string value
            return StringValue.makeStringValue(buffer);
        }

        /**
         * Discards the text gathered so far by truncating the buffer to zero length, while keeping
         * the same buffer object.
         */
        public void rollback() {
            buffer.setLength(0);
        }
    }

}
