/*
 * Defines the push protocol shared by every feed: open once with a terminator, then any mix of
 * items and start/end pairs for streamed nodes, then close once. Feeds form chains, each passing
 * its own output to a result feed through these same calls.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A consumer of streamed input: items are pushed to it one at a time, and a streamed element or
 * document node arrives as a start event and an end event around its content.
 */
public interface Feed {

    /**
     * Called before any item arrives; feeds in this package reset their per-run state here.
     */
    void open(Terminator terminator) throws XPathException;

    void processItem(Item item) throws XPathException;

    /**
     * @return a receiver for the content events of the node, or null if they are not wanted
     */
    Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException;

    /**
     * Each call matches the most recent unmatched start call, so start and end calls nest like the
     * node's tags.
     */
    void endSelectedParentNode(Location locationId) throws XPathException;

    /**
     * @return the receiver to which push code writes the output of this feed
     */
    SequenceReceiver getReceiver();

    /**
     * Called once after the last item; feeds that produce a single result, such as a comparison,
     * emit it here.
     */
    void close() throws XPathException;
}
