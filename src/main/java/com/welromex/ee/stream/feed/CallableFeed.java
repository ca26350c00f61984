/*
 * For each item it builds an argument array. Any argument known to be consuming gets the item
 * itself; the other arguments are evaluated afresh in the feed's context and fixed as sequence
 * extents. The function's result goes item by item to the result feed.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * Calls a function once for each streamed item, with the item as its consuming argument and the
 * other arguments evaluated.
 */
public class CallableFeed extends ItemFeed {

    private final Function function;
    private final Expression[] args;

    public CallableFeed(Function function, Feed result, XPathContext context, Expression[] args) {
        super(result, context);
        this.function = function;
        this.args = args;
    }

    @Override
    public void processItem(Item item) throws XPathException {
        Sequence[] values = new Sequence[args.length];
        for (int i = 0; i < args.length; i++) {
            PostureAndSweep ps = Streamability.getPostureAndSweepIfKnown(args[i]);
            // An argument with no known streamability is treated as not consuming and is
            // evaluated. If several arguments are consuming, each of them gets the same item.
            values[i] = ps != null && ps.getSweep() == Sweep.CONSUMING
                    ? item : SequenceExtent.makeSequenceExtent(args[i].iterate(getContext()));
        }
        processItems(function.call(getContext(), values).iterate(), getResult());
    }
}
