/*
 * Sits in the action position for group-by grouping over streamed nodes but never runs. open
 * always throws an XPathException, so a pipeline that contains it fails before its first item.
 * processItem ignores whatever it is given.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * The action of xsl:for-each-group over a streamed population (group-by, inside xsl:fork). Grouping streamed nodes
 * runs the inverted action for each group, which the streaming compiler builds; that compiler is
 * not part of this project, so opening the action fails with an error saying so.
 */
public class ForEachGroupParallelAction extends ItemFeed {

    private Inversion inversion;

    public ForEachGroupParallelAction(WatchManager watchManager, ForEachGroup instruction, Feed result, XPathContext context) {
        super(instruction, result, context);
    }

    public void setInversion(Inversion inversion) {
        this.inversion = inversion;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        // Thrown before any call to super.open, so the result feed is never opened.
        throw new XPathException("Cannot group a streamed population: the streaming compiler is not part of this project");
    }

    @Override
    public void processItem(Item item) {
    }
}
