/*
 * Filters the input of a tail expression, passing each item whose position is at least the
 * expression's start value.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FilteringFeed;

import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Handler for tail expressions [position()>=x]
 */
public class TailExpressionAdjunct extends FilteringAdjunct {


    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, Feed out) throws XPathException {
        // The start is read once per filter. With start 3, positions 1 and 2 give 0 and every
        // later position gives 1, so this filter never returns 2.
        final int start = ((TailExpression)getExpression()).getStart();
        return new FilteringFeed.Filter() {
            @Override
            public int matches(Item item, int position) {
                return position >= start ? 1 : 0;
            }
        };
    }
}
