/*
 * Wraps a result feed that is already open so it is not opened twice. Items and streamed node
 * start and end calls pass straight through, and the inherited close still closes the result.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Passes everything on to a feed that is already open, except the request to open it.
 */
public class NoOpenFeed extends ItemFeed {

    public NoOpenFeed(Feed result, XPathContext context) {
        super(result, context);
    }

    @Override
    public void open(Terminator terminator) {
    }

    @Override
    public void processItem(Item item) throws XPathException {
        getResult().processItem(item);
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // Hands back the result's receiver, so content events go straight to the result feed.
        return getResult().startSelectedParentNode(node, locationId);
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        getResult().endSelectedParentNode(locationId);
    }
}
