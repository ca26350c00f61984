/*
 * Supplies, for one operand of xsl:next-iteration, a feed maker whose feeds are NextIterationFeed
 * instances tied to that operand.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.NextIterationFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming counterpart for xsl:next-iteration.
 *
 */
public class NextIterationAdjunct extends StreamingAdjunct {
    @Override
    public FeedMaker getFeedMaker(final int arg) {
        // arg is captured so that every feed made here knows which operand it serves.
        return new FeedMaker() {
            @Override
            public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                return new NextIterationFeed(getExpression(), out, context, arg);
            }
        };
    }
}
