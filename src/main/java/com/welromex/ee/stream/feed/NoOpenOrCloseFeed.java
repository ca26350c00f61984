/*
 * Adds an empty close to NoOpenFeed, so several producers can write to one shared feed and only
 * its owner opens and closes it.
 */
package com.welromex.ee.stream.feed;

import net.sf.saxon.expr.XPathContext;

/**
 * Passes everything on to a shared feed, except the requests to open and close it, which belong
 * to the feed's owner.
 */
public class NoOpenOrCloseFeed extends NoOpenFeed {

    public NoOpenOrCloseFeed(Feed result, XPathContext context) {
        super(result, context);
    }

    @Override
    public void close() {
    }
}
