/*
 * Streams the first argument of index-of, counting each arriving item and sending on its 1-based
 * position as an integer whenever it compares equal to the search value. open() has to run before
 * any item arrives, because it builds the comparer, evaluates the search value and resets the
 * count. Arguments other than the first use the default feed maker.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.IndexOf;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;

public class IndexOfStreamer extends StreamingAdjunct implements FeedMaker {

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only argument 0, the sequence being searched, is streamed by this adjunct.
        return arg == 0 ? this : getDefaultFeedMaker(arg);
    }

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new IndexOfFeed(getExpression(), out, context);
    }


    private static class IndexOfFeed extends ItemFeed {

        AtomicValue search;
        AtomicComparer comparer;
        int count;

        public IndexOfFeed(Expression expr, Feed result, XPathContext context) {
            super(expr, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            SystemFunctionCall call = (SystemFunctionCall) getExpression();
            SystemFunction fn = call.getTargetFunction();
            if (fn instanceof IndexOf) {
                comparer = ((IndexOf)fn).getAtomicComparer(getContext());
            } else {
                // Otherwise the collation name is read from the last argument and resolved through
                // the configuration; an unknown name raises FOCH0002.
                Expression collationArg = call.getArg(call.getArity()-1);
                String collationName = collationArg.evaluateAsString(getContext()).toString();
                StringCollator collator = getContext().getConfiguration().getCollation(collationName);
                if (collator == null) {
                    dynamicError(new XPathException("Unknown collation " + collationName, "FOCH0002"));
                }
                comparer = new GenericAtomicComparer(collator, getContext());
            }
            Expression searchArg = call.getArg(1);
            // The search value comes from argument 1 and is evaluated once per open, not per item.
            search = (AtomicValue)searchArg.evaluateItem(getContext());
            count = 0;
        }

        @Override
        public void processItem(Item item) throws XPathException {
            if (!hasFailed()) {
                // The count rises for every item, matching or not, so positions stay 1-based. For
                // example, streaming a, b, a while searching for a emits 1 and then 3.
                count++;
                if (comparer.comparesEqual((AtomicValue) item, search)) {
                    getResult().processItem(new Int64Value(count));
                }
            }
        }
    }
}
