/*
 * Base class for feeds that compute from pushed items and write to a result feed. It holds the
 * expression being evaluated, the result feed and the dynamic context. It passes open and close
 * down the chain and gives its output the result's receiver. By default a streamed node counts as
 * a single item and its content events are refused.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * The base of a feed that computes something from the items pushed to it and sends its own
 * output to a result feed. Opening and closing are passed on to the result.
 */
public abstract class ItemFeed implements Feed {

    /**
     * Null when the two-argument constructor is used; subclasses that call getExpression use the
     * other constructor.
     */
    private final Expression expression;
    private final Feed result;
    private final XPathContext context;
    /**
     * Set only through setHasFailed or dynamicError, and never cleared here.
     */
    private boolean failed;

    public ItemFeed(Expression expression, Feed result, XPathContext context) {
        this.expression = expression;
        this.result = result;
        this.context = context;
    }

    public ItemFeed(Feed result, XPathContext context) {
        this(null, result, context);
    }

    public Expression getExpression() {
        return expression;
    }

    public Feed getResult() {
        return result;
    }

    public XPathContext getContext() {
        return context;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        // Asks the controller for a pipeline configuration on every call instead of keeping one.
        return context.getController().makePipelineConfiguration();
    }

    public boolean hasFailed() {
        return failed;
    }

    public void setHasFailed() {
        failed = true;
    }

    /**
     * Record that this feed has failed, then report the error.
     */
    public void dynamicError(XPathException error) throws XPathException {
        // The flag is set before the throw, so code that catches the error sees hasFailed() return
        // true.
        setHasFailed();
        throw error;
    }

    public void open(Terminator terminator) throws XPathException {
        // Passing open down the chain leaves the whole pipeline open before the first item.
        if (result != null) {
            result.open(terminator);
        }
    }

    public abstract void processItem(Item item) throws XPathException;

    /**
     * A streamed node is handled like any other item; its content is not needed.
     */
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        processItem(node);
        // The node is handled as an item at its start; the matching end call below then has
        // nothing to do.
        return null;
    }

    public void endSelectedParentNode(Location locationId) throws XPathException {
    }

    public SequenceReceiver getReceiver() {
        // A feed owns no receiver of its own; output goes to the receiver at the end of the result
        // chain.
        return result.getReceiver();
    }

    public void close() throws XPathException {
        if (result != null) {
            result.close();
        }
    }

    /**
     * Pass every item of an iterator to a feed.
     */
    public void processItems(SequenceIterator iter, Feed out) throws XPathException {
        // The iterator returns null at its end, which stops the loop.
        for (Item item; (item = iter.next()) != null; ) {
            out.processItem(item);
        }
    }
}
