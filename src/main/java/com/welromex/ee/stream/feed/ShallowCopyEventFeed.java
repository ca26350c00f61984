/*
 * Wraps the output of the context node's children in a shallow copy of that node. At open it
 * writes the node's start events to the receiver; every item then passes through to the result
 * unchanged; at close it writes the matching end events.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;

/**
 * Writes a shallow copy of the context node, a streamed element or document, around the output
 * that the templates of a mode produce for its children.
 */
public class ShallowCopyEventFeed extends ItemFeed {

    private FleetingParentNode node;

    public ShallowCopyEventFeed(SimpleMode mode, Feed result, XPathContext context) {
        super(result, context);
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        // The context item at open time must be a streamed element or document; any other item
        // makes this cast fail.
        node = (FleetingParentNode) getContext().getContextItem();
        // Start events go out before any child output, and close writes the matching end, so all
        // output nests inside the copy.
        DecomposingFeed.startNode(node, getReceiver());
    }

    @Override
    public void processItem(Item item) throws XPathException {
        getResult().processItem(item);
    }

    @Override
    public void close() throws XPathException {
        DecomposingFeed.endNode(node, getReceiver());
        super.close();
    }
}
