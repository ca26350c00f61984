/*
 * Decides whether a for-each or path expression can be streamed, and at run time builds the feed
 * that evaluates its action. The select is the last operand that sets a new focus. The action is
 * the last operand whose focus differs from the parent's. computeStreamability first analyses the
 * select, then analyses each such operand against a focus built from the select's item type and
 * posture. makeItemFeed makes each item it is given the context item, runs the action, and passes
 * the action's results to the output feed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * Streaming code for xsl:for-each and for a path expression E1/E2: the select operand sets the
 * focus for the action, which is the last operand that takes the new focus.
 */
public class ForEachAdjunct extends StreamingAdjunct implements FeedMaker {

    /**
     * If several operands set a new focus, the last one found wins. The result is null when no
     * operand sets a new focus.
     */
    private Expression getSelect() {
        Expression select = null;
        for (Operand o : getExpression().operands()) {
            if (o.setsNewFocus()) {
                select = o.getChildExpression();
            }
        }
        return select;
    }

    /**
     * If several operands qualify, the last one found wins. The result is null when every operand
     * shares the parent's focus.
     */
    private Expression getAction() {
        Expression action = null;
        for (Operand o : getExpression().operands()) {
            if (!o.hasSameFocus()) {
                action = o.getChildExpression();
            }
        }
        return action;
    }

    /**
     * The operands that take the new focus are analysed with the posture of the select as the
     * posture of the context item. The result has the posture of the action and the widest
     * sweep; a crawling select with a consuming action would have to read the input twice.
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfo contextInfo, List<String> reasons) {
        Expression select = getSelect();
        PostureAndSweep ps = Streamability.getStreamability(select, contextInfo, reasons);
        // The action sees the select's items as its context, so its static focus takes the
        // select's item type and posture.
        ContextItemStaticInfo focus = new ContextItemStaticInfoEE(select.getItemType(), false, ps.getPosture());
        Sweep sweep = ps.getSweep();
        // Each analysed operand overwrites this value, so the result takes the posture of the last
        // such operand; if no operand is analysed, it stays grounded.
        Posture posture = Posture.GROUNDED;
        for (Operand o : getExpression().operands()) {
            if (!o.hasSameFocus()) {
                PostureAndSweep action = Streamability.getStreamability(o.getChildExpression(), focus, reasons);
                // This check runs for each operand and returns at once, so later operands are
                // neither analysed nor add reasons.
                if (ps.getPosture() == Posture.CRAWLING && action.getSweep() == Sweep.CONSUMING) {
                    if (reasons != null) {
                        reasons.add("The select expression of {" + getExpression().toShortString()
                                + "} has crawling posture and its action is consuming");
                    }
                    return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
                posture = action.getPosture();
                // The sweep accumulates through Sweep.wider, starting from the select's sweep and
                // taking in each action's sweep.
                sweep = Sweep.wider(sweep, action.getSweep());
            }
        }
        // A roaming posture or a free-ranging sweep collapses the result to the single
        // non-streamable constant, whatever the other half was.
        if (posture == Posture.ROAMING || sweep == Sweep.FREE_RANGING) {
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        return new PostureAndSweep(posture, sweep);
    }

    /**
     * @return the inverted action if the action is consuming, else null
     */
    public Inversion getActionInversion(boolean forGrouping) throws XPathException {
        // Only a consuming action is inverted; for any other sweep the method returns null and
        // builds no inversion.
        Expression action = getAction();
        return Streamability.getSweep(action) == Sweep.CONSUMING ? Inversion.invertExpression(action, forGrouping) : null;
    }

    /**
     * A feed that evaluates the action with each item it receives as the context item.
     */
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        // The inversion is built with forGrouping false and then discarded, so any XPathException
        // it raises comes out of makeItemFeed.
        getActionInversion(false);
        final Expression action = getAction();
        return new ItemFeed(getExpression(), out, context) {
            // This counts the items the feed has received, so the first item gets position 1.
            private int position = 0;

            public void processItem(Item item) throws XPathException {
                // A minor context per item keeps the focus change out of the feed's own context.
                XPathContext c2 = getContext().newMinorContext();
                // The iterator holds just this item at its position, so the action sees it as the
                // context item; for example, the third item received gets position() 3.
                c2.setCurrentIterator(new ManualIterator(item, ++position));
                processItems(action.iterate(c2), getResult());
            }
        };
    }
}
