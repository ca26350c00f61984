/*
 * Streams remove(seq, position) as a filter that drops the single item whose position equals the
 * position argument.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;

import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.IntegerValue;

/**
 * A streaming adjunct for the remove() function; requires a filtering feed
 *
 */
public class RemoveStreamer extends FilteringAdjunct implements FeedMaker {

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, Feed out) throws XPathException {
        SystemFunctionCall fnc = (SystemFunctionCall) getExpression();
        // The position argument is evaluated once, when the filter is made, and narrowed from long
        // to int.
        final IntegerValue index = (IntegerValue)fnc.getArg(1).evaluateItem(context);
        return new RemoveFilter((int)index.longValue());
    }

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only operand 0, the sequence, is filtered; the position operand uses the default feed
        // maker.
        return arg == 0 ? this : getDefaultFeedMaker(arg);
    }

    private static class RemoveFilter implements FilteringFeed.Filter {
        private int removeIndex = 0;

        public RemoveFilter(int removeIndex) {
            this.removeIndex = removeIndex;
        }

        public int matches(Item item, int position) {
            // 1 keeps the item and 0 drops it; e.g. index 2 drops just the second item, and an
            // index matching no position drops nothing.
            return position != removeIndex ? 1 : 0;
        }
    }

}
