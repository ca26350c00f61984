/*
 * Collects every item of one streamed parameter value. At close it binds the collected items, as a
 * sequence, to the local variable slot of the matching xsl:next-iteration parameter, so the next
 * iteration sees the whole value.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.NextIteration;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * Gathers the streamed value of parameter number arg of xsl:next-iteration and, at the end, binds
 * it to the parameter's variable for the next iteration of xsl:iterate.
 */
public class NextIterationFeed extends ItemFeed {

    private final int arg;
    private final List<Item> items = new ArrayList<>();

    public NextIterationFeed(Expression expression, Feed result, XPathContext context, int arg) {
        super(expression, result, context);
        this.arg = arg;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        // Drops the items of an earlier run, so each iteration binds only its own value.
        items.clear();
    }

    @Override
    public void processItem(Item item) {
        items.add(item);
    }

    @Override
    public void close() throws XPathException {
        // arg picks the with-param whose slot receives the value; binding waits until close, when
        // the whole stream has been read.
        WithParam param = ((NextIteration) getExpression()).getActualParams()[arg];
        // The list is copied before wrapping, so the clear on the next open does not change the
        // value already bound.
        getContext().setLocalVariable(param.getSlotNumber(), new SequenceExtent(new ArrayList<>(items)));
        super.close();
    }
}
