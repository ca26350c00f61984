/*
 * Supplies, for boolean(), a feed that computes the effective boolean value as items stream past
 * and sends one BooleanValue to the next feed on close.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;

/**
 * Streaming adjunct for the boolean() function.
 */
public class BooleanFnStreamer extends InspectionAdjunct implements FeedMaker {

    /**
     * The watch manager is not used; the feed is built from this adjunct's expression.
     */
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) {
        return new BooleanFnFeed(getExpression(), out, context);
    }

    /**
     * Computes the effective boolean value of the streamed items and sends it on at the end. It
     * takes every item, so that a sequence without one raises the error.
     */
    public static class BooleanFnFeed extends ItemFeed {

        private int count;
        /**
         * Records whether the first item was atomic, which decides whether a second item is an
         * error.
         */
        private boolean foundAtomic;
        private boolean truth;

        public BooleanFnFeed(Expression exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            // Reset on each open so the feed can be reused. With no items, truth stays false and
            // close sends false.
            count = 0;
            truth = false;
        }

        @Override
        public void processItem(Item item) throws XPathException {
            // A first node makes the result true and later items are ignored. After a first atomic
            // value, a second item, as in ("a", "b"), marks the feed failed and raises the error.
            if (++count == 1) {
                truth = ExpressionTool.effectiveBooleanValue(item);
                foundAtomic = item instanceof AtomicValue;
            } else if (foundAtomic) {
                setHasFailed();
                ExpressionTool.ebvError("a sequence of two or more items starting with an atomic value");
            }
        }

        @Override
        public void close() throws XPathException {
            getResult().processItem(BooleanValue.get(truth));
            super.close();
        }
    }
}
