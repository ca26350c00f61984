/*
 * Compiles an xsl:choose, or the matching XQuery conditional, for streamed evaluation, and picks
 * one of two strategies depending on whether any branch condition consumes the stream.
 * getConsumingCondition works out, once, the index of the first consuming condition and its
 * inversion. When no condition consumes, getWatchMaker supplies a watch that tests the conditions
 * eagerly; it then either hands over to the chosen action's inverted watch or writes that action's
 * items straight out, and makeTransmissionFlow uses this path. When a condition does consume,
 * getWatchMaker declines and getFeedMaker builds a feed that receives that condition's streamed
 * boolean result instead. setExpression must run first, because it sizes the per-branch inversion
 * cache.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.value.BooleanValue;

/**
 * Handles streaming compilation of the XSLT xsl:choose element, and the corresponding XQuery expression
 */

public class ChooseAdjunct extends TransmissionAdjunct {

    /**
     * Index of the first branch whose condition is consuming, computed lazily: -2 means not yet
     * computed and -1 means no condition consumes.
     */
    int consumingCondition = -2;
    /**
     * Inversion of the consuming condition, set by getConsumingCondition at the same time as
     * consumingCondition.
     */
    Inversion invertedCondition;
    /**
     * Per-branch cache of inverted actions, indexed like the branches and filled on first use
     * inside makeWatch.
     */
    Inversion[] actionInversions;

    public void setExpression(Expression expression) {
        super.setExpression(expression);
        // One slot per branch of the Choose, so the cache is rebuilt whenever the expression is
        // set.
        actionInversions = new Inversion[((Choose) getExpression()).size()];
    }

    private int getConsumingCondition() throws XPathException {
        // The -2 sentinel makes the scan run only once; later calls return the stored answer.
        if (consumingCondition == -2) {
            // Stays -1 if the loop finds no consuming condition.
            consumingCondition = -1;
            int cond = 0;
            // The first consuming condition wins and the loop breaks there; for example, condition
            // sweeps [motionless, consuming, consuming] give index 1.
            for (Operand o : (((Choose) getExpression()).conditions())) {
                if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING) {
                    consumingCondition = cond;
                    invertedCondition = Inversion.invertExpression(o.getChildExpression(), false);
                    break;
                }
                cond++;
            }
        }
        return consumingCondition;
    }

    /**
     * Get a WatchMaker for this instruction, if streamable
     *
     * @param forGrouping true in the case where this is used to create a pattern for use in xsl:for-each-group
     * @return a watch maker, if suitable; or null otherwise
     * @throws XPathException
     */

    public WatchMaker getWatchMaker(final boolean forGrouping) throws XPathException {
        final Choose exp = (Choose) getExpression();
        // A watch is offered only when no condition consumes; otherwise null steers callers to
        // getFeedMaker.
        if (getConsumingCondition() < 0) {
            return new WatchMaker() {
                public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                    // out is opened here with a fresh Terminator and then wrapped in a NoOpenFeed,
                    // so the chosen action writes into a feed that is already open.
                    out.open(new Terminator());
                    out = new NoOpenFeed(out, context);
                    for (int i = 0; i < exp.size(); i++) {
                        // Conditions are tested in branch order and the first true one is taken.
                        // For example, with three branches where only condition 1 is true, only
                        // action 1 runs; if no condition is true, nothing is written.
                        if (exp.getCondition(i).effectiveBooleanValue(context)) {
                            Expression action = exp.getAction(i);
                            // A consuming action has to be streamed, so control passes to its
                            // inverted watch instead of evaluating it here.
                            if (Streamability.getSweep(action) == Sweep.CONSUMING) {
                                // cache the inversion of the action so it is computed only once
                                Inversion actionInversion = actionInversions[i];
                                if (actionInversion == null) {
                                    actionInversion = Inversion.invertExpression(action, forGrouping);
                                    actionInversions[i] = actionInversion;
                                }
                                return actionInversion.getWatch(watchManager, out, context);
                            }
                            // A non-consuming action is evaluated at once against the context, and
                            // its items are pushed to out.
                            SequenceIterator iter = action.iterate(context);
                            Item it;
                            while ((it = iter.next()) != null) {
                                out.processItem(it);
                            }
                            break;
                        }
                    }
                    // After an eager branch, or when no branch matched, a placeholder trigger is
                    // returned. Its pattern is built on ErrorType, which matches no node, and its
                    // feed discards items, so nothing more reaches out from the stream.
                    return new Trigger(new NodeTestPattern(ErrorType.getInstance()), new ItemFeed(out, context) {
                        public void processItem(Item item) throws XPathException {
                        }
                    }, context);
                }
            };
        } else {
            // bail out - we handle xsl:choose as a transmission adjunct
            return null;
        }
    }

    public Trigger makeTransmissionFlow(WatchManager watchManager, Expression exp, Feed out, XPathContext context) throws XPathException {
        WatchMaker wm = getWatchMaker(false);
        if (wm != null) {
            return wm.makeWatch(watchManager, out, context);
        } else {
            // Reached only when some condition consumes the stream, which the watch path cannot
            // handle; this is reported as XTSE3430.
            throw new XPathException("Choose expression too complex for streaming", "XTSE3430");
        }
    }

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        // The argument to getFeedMaker is not used by this class.
        return getFeedMaker(-1).makeItemFeed(watchManager, out, context);
    }

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // This feed path serves only the consuming-condition case; with no consuming condition,
        // callers are expected to use the watch instead.
        if (getConsumingCondition() < 0) {
            throw new XPathException("Streaming xsl:choose: expecting a watch");
        } else {
            return new FeedMakerForConsumingCondition();
        }
    }

    /**
     * Builds the feed used when a condition consumes: conditions before it are tested at open, the
     * consuming one is streamed, and later ones are tested only if the streamed result is false.
     */
    private class FeedMakerForConsumingCondition implements FeedMaker {

        final Choose exp;

        FeedMakerForConsumingCondition() {
            exp = (Choose) getExpression();
        }

        public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
            Feed action = new ItemFeed(getExpression(), out, context) {
                // Set when a condition before the consuming one was true, so the streamed result
                // must then be ignored.
                private boolean matched = false;

                @Override
                public void open(Terminator terminator) throws XPathException {
                    super.open(terminator);
                    // Tests the conditions that come before the first consuming one, so none of
                    // them consumes; the first true one emits its action immediately.
                    for (int i = 0; i < consumingCondition; i++) {
                        boolean truth = FeedMakerForConsumingCondition.this.exp.getCondition(i).effectiveBooleanValue(getContext());
                        if (truth) {
                            SequenceIterator iter = FeedMakerForConsumingCondition.this.exp.getAction(i).iterate(getContext());
                            processItems(iter, getResult());
                            matched = true;
                            break;
                        }
                    }
                }

                public void processItem(Item item) throws XPathException {
                    // processItem casts what it receives to BooleanValue; this value is the result
                    // of the consuming condition as delivered through the BooleanFnFeed wrapper
                    // built below.
                    boolean truth = ((BooleanValue) item).getBooleanValue();
                    Expression selectedAction = null;
                    if (!matched) {
                        if (!truth) {
                            // When the consuming condition is false, the later conditions are
                            // tried in order. For example, with conditions [false at open,
                            // streamed false, true], action 2 runs; if none is true, nothing is
                            // output.
                            for (int i = consumingCondition + 1; i < FeedMakerForConsumingCondition.this.exp.size(); i++) {
                                if (FeedMakerForConsumingCondition.this.exp.getCondition(i).effectiveBooleanValue(getContext())) {
                                    selectedAction = FeedMakerForConsumingCondition.this.exp.getAction(i);
                                    break;
                                }
                            }
                        } else {
                            selectedAction = FeedMakerForConsumingCondition.this.exp.getAction(consumingCondition);
                        }
                    }
                    if (selectedAction != null) {
                        SequenceIterator iter = selectedAction.iterate(getContext());
                        processItems(iter, getResult());
                    }
                }
            };

            // The action feed sits behind this wrapper, which is what turns the streamed operand
            // into the single boolean that processItem expects.
            return new BooleanFnStreamer.BooleanFnFeed(getExpression(), action, context);
        }
    }
}
