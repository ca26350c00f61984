/*
 * Passes xsl:on-empty content through a filter that lets items through only when the enclosing
 * conditional block has produced nothing so far.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FilteringFeed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A streaming adjunct for the xsl:on-empty instruction.
 *
 */
public class OnEmptyAdjunct extends FilteringAdjunct {

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, Feed out) throws XPathException {
        // The output feed must be the enclosing block's ConditionalBlockFeed; any other feed makes
        // this cast fail.
        final ConditionalBlockAdjunct.ConditionalBlockFeed nextFeed = (ConditionalBlockAdjunct.ConditionalBlockFeed) out;
        return new FilteringFeed.Filter() {
            // Position of the first item let through, or MAX_VALUE until then.
            int firstMatch = Integer.MAX_VALUE;

            // Once an item has been let through, every later position returns 1 without checking
            // again. E.g. if the block is empty at position 1, firstMatch becomes 1 and positions
            // 2, 3 and on return 1; otherwise 2 is returned.
            public int matches(Item item, int position) throws XPathException {
                if (position > firstMatch) {
                    return 1;
                } else if (nextFeed.isEmpty()) {
                    firstMatch = position;
                    return 1;
                } else {
                    return 2;
                }
            }
        };
    }
}
