/*
 * Computes not() over a streamed sequence. The first item fixes the effective boolean value, and
 * later items are still received so that a sequence with an atomic first item and more than one
 * item is reported as an error; the negation is emitted on close.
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
 * Streaming adjunct for the not() function.
 */

public class NotFnStreamer extends InspectionAdjunct implements FeedMaker {

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new NotFnFeed(getExpression(), out, context);
    }


    private static class NotFnFeed extends ItemFeed {

        /**
         * count is the number of items seen since open, truth is the effective boolean value of
         * the first item, and foundAtomic records whether that first item was atomic.
         */
        int count;
        boolean foundAtomic;
        boolean truth;

        public NotFnFeed(Expression exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            count = 0;
            truth = false;
        }

        @Override
        public void processItem(Item item) throws XPathException {
            // After a failure the remaining items are ignored.
            if (!hasFailed()) {
                try {
                    count++;
                    if (count == 1) {
                        truth = ExpressionTool.effectiveBooleanValue(item);
                        foundAtomic = item instanceof AtomicValue;
                        // however, continue receiving items so that errors are thrown if any
                    } else if (foundAtomic) {
                        ExpressionTool.ebvError("a sequence of two or more items starting with an atomic value");
                    }
                } catch (XPathException e) {
                    dynamicError(e);
                }
            }
        }

        @Override
        public void close() throws XPathException {
            if (!hasFailed()) {
                // With no items, truth stays false from open, so not(()) gives true. Output and
                // super.close happen only when there was no failure.
                getResult().processItem(BooleanValue.get(!truth));
                super.close();
            }
        }
    }
}
