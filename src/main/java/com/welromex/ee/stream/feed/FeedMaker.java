/*
 * Factory for per-run feeds: each call builds a new feed that writes to out, so no run reuses
 * another run's state.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Makes the feed through which the items of a streamed operand pass, one feed for each run.
 */
public interface FeedMaker {

    Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException;
}
