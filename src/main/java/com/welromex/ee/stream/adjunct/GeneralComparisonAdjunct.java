package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.GeneralComparisonFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming code for a general comparison expression
 */
public class GeneralComparisonAdjunct extends StreamingAdjunct {

    /**
     * Get a FeedMaker that makes a streaming feed for the given operand of the comparison.
     * @param arg the operand used for the feed
     * @return the feed maker specialized for the requested operand
     */
    @Override
    public FeedMaker getFeedMaker(int arg) {
        // A new FeedMaker is made for each call, and it captures arg so that each feed knows which
        // operand it carries.
        return new FeedMaker() {
            public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context)
                    throws XPathException {
                return new GeneralComparisonFeed(getExpression(), arg, out, context);
            }
        };
    }

}
