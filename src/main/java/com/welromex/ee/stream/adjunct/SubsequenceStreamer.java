/*
 * Streams fn:subsequence by filtering its first argument. getFeedMaker hands operand 0 to this
 * object, and makeFilter evaluates the start and optional length arguments in the dynamic context.
 * It then builds a SubsequenceFilter over the inclusive position range first..last.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;

import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;

/**
 * Streamer for the fn:subsequence() function
 */
public class SubsequenceStreamer extends FilteringAdjunct implements FeedMaker {

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        return arg ==0 ? this : getDefaultFeedMaker(arg);
    }

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, Feed out) throws XPathException {
        SystemFunctionCall fnc = (SystemFunctionCall)getExpression();
        SystemFunction fn = fnc.getTargetFunction();
        NumericValue startD = (NumericValue)fnc.getArg(1).evaluateItem(context);
        // The start value is rounded and then cast to int, so a start of 2.4 gives first = 2.
        int first = (int)startD.round(0).longValue();
        int last;
        if (fn.getArity() == 3) {
            NumericValue lenD = (NumericValue) fnc.getArg(2).evaluateItem(context);
            // The length is rounded and clamped to 0..Integer.MAX_VALUE, and the sum is done in
            // long before being capped. Start 3 with length 4 gives last = 6, while a length of 0
            // or less gives last = first - 1, so no position passes.
            long len = Math.max(0, Math.min(Integer.MAX_VALUE, lenD.round(0).longValue()));
            last = (int)Math.min(Integer.MAX_VALUE, first + len - 1);
        } else {
            last = Integer.MAX_VALUE;
        }
        return new SubsequenceFilter(first, last);
    }

    public static class SubsequenceFilter implements FilteringFeed.Filter {

        private int first;
        private int last;

        public SubsequenceFilter(int first, int last) {
            this.first = first;
            this.last = last;
        }


        @Override
        public int matches(Item item, int position) throws XPathException {
            // The filter returns 0 before the range, 2 once the position passes last, and 1 inside
            // the range.
            if (position < first) {
                return 0;
            }
            if (position > last) {
                return 2;
            }
            return 1;
        }

    }

}
