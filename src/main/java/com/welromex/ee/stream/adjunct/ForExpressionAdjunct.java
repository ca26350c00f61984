package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming code for a ForExpression. The expression is streamable only if the sequence it binds
 * to the range variable is grounded.
 */
public class ForExpressionAdjunct extends StreamingAdjunct implements FeedMaker {

    /**
     * Compute information about the object's streamability.
     *
     * @param contextInfo information about the streamability of the context item
     * @param reasons     If this parameter is non-null, the implementation should register the reasons
     *                    why the expression is not streamable in this list
     * @return information about the streamability of the expression
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfo contextInfo, List<String> reasons) {
        ForExpression exp = (ForExpression) getExpression();
        // A for expression is streamable only when its bound sequence is grounded, because each
        // item is held in a variable.
        Posture p = Streamability.getStreamability(
                exp.getSequence(), contextInfo, reasons).getPosture();
        if (p == Posture.GROUNDED) {
            return super.computeStreamability(contextInfo, reasons);
        } else {
            if (reasons != null) {
                // A generated variable has no meaningful name, so the reason quotes the sequence
                // expression instead.
                String desc = exp.getVariableQName().getURI().equals("http://saxon.sf.net/generated-variable") ?
                        exp.getSequence().toShortString() :
                        "bound to the variable $" + exp.getVariableName();
                reasons.add("The expression " + desc + " is capable of delivering streamed nodes (line " +
                                     getExpression().getLocation().getLineNumber() + ")");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
    }

    /**
     * Get a streaming ItemFeed in which a pipeline for the expression can be built.
     *
     * @param watchManager the watch manager in which Triggers may be registered
     * @param out          the ItemFeed to which output will be sent
     * @param context      the XPath context which remembers the dynamic state
     * @return a feed which can be used to stream items through this adjunct
     */
    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new ForExpressionFeed(getExpression(), out, context);
    }


    public static class ForExpressionFeed extends ItemFeed {

        public ForExpressionFeed(Expression expr, Feed result, XPathContext context) {
            super(expr, result, context);
        }

        @Override
        public void processItem(Item item) throws XPathException {
            // The item is bound to the range variable's slot before the action is evaluated, so
            // the action is run once for each incoming item.
            getContext().setLocalVariable(
                    ((ForExpression) getExpression()).getLocalSlotNumber(), item);
            SequenceIterator iter = ((ForExpression) getExpression()).getAction().iterate(getContext());
            processItems(iter, getResult());
        }

    }
}
