/*
 * Subclasses write the node's start in processLeft and its end in processRight, both in the feed's
 * context. Items that arrive in between are appended to the receiver given to setReceiver.
 * getReceiver returns null until setReceiver is called, so the receiver must be set before the
 * first item.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A feed for an instruction that wraps its streamed content in a node: the start of the node is
 * written when the feed opens, the content goes to the receiver set for it, and the end is
 * written when the feed closes.
 */
public abstract class ComplexNodeEventFeed extends ItemFeed {

    private SequenceReceiver receiver;

    public ComplexNodeEventFeed(Expression expression, Feed result, XPathContext context) {
        super(expression, result, context);
    }

    protected abstract void processLeft(XPathContext context) throws XPathException;

    protected abstract void processRight(XPathContext context) throws XPathException;

    public void setReceiver(SequenceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public SequenceReceiver getReceiver() {
        return receiver;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        // The start is written after the base open.
        processLeft(getContext());
    }

    @Override
    public void processItem(Item item) throws XPathException {
        getReceiver().append(item);
    }

    @Override
    public void close() throws XPathException {
        // The end is written before the base close, so it follows all of the content.
        processRight(getContext());
        super.close();
    }
}
