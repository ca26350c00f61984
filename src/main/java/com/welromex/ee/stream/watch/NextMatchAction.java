/*
 * Applies templates to streamed nodes like its base class, but picks as the rule for each node the
 * next match after the template rule now running, as the mode's actor reports it.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.om.FleetingNode;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;

/**
 * The action of a streamed xsl:next-match: applies to the streamed node the rule that comes next
 * after the current template rule in the mode.
 */
public class NextMatchAction extends ApplyTemplatesAction {

    public NextMatchAction(Expression expression, Feed result, XPathContext context) {
        super(expression, result, context);
    }

    @Override
    protected Rule getRule(FleetingNode node) throws XPathException {
        // The current template rule is read from the feed's context, so the next match is found
        // relative to the rule running in that context.
        return ((Component.M) getMode()).getActor().getNextMatchRule(node, getContext().getCurrentTemplateRule(), getLocalContext());
    }
}
