/*
 * Subclasses build a new filter each time an item feed is made. makeItemFeed wraps that filter in
 * a FilteringFeed that writes to the given output feed and uses the given context.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * The streaming adjunct for an expression that passes on some of the items of its streamed
 * operand, chosen by a filter.
 */
public abstract class FilteringAdjunct extends TransmissionAdjunct {

    /**
     * This is called once per item feed, with the same output feed and context that the
     * FilteringFeed receives.
     */
    public abstract FilteringFeed.Filter makeFilter(XPathContext context, Feed out) throws XPathException;

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new FilteringFeed(makeFilter(context, out), out, context);
    }
}
