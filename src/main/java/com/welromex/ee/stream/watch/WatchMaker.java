/*
 * Factory for per-run watches: each call builds a new Trigger that hands its selected nodes to
 * out.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Makes the trigger through which the streamed input reaches a feed, one trigger for each run.
 */
public interface WatchMaker {

    Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException;
}
