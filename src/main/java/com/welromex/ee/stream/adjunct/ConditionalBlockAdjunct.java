/*
 * Streams a ConditionalBlock, whose children may include OnEmptyExpr and OnNonEmptyExpr parts
 * whose output depends on whether the rest of the block produces significant content.
 * ConditionalBlockAdjunct finds the consuming child and creates a ConditionalBlockFeed. That feed
 * evaluates the children before the consuming child in open, takes the streamed items through
 * processItem, startSelectedParentNode or its receiver, and evaluates the later children in close.
 * The shared flag empty drives the decisions: OnNonEmptyExpr children are queued while it is true
 * and released once significant content appears, and queued OnEmptyExpr children run at close only
 * if it is still true. open has to precede the streamed events, and close ends the result feed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.SignificantItemDetector;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ConditionalBlock;
import net.sf.saxon.expr.instruct.OnEmptyExpr;
import net.sf.saxon.expr.instruct.OnNonEmptyExpr;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * A "ConditionalBlockAdjunct" describes the behaviour of a ConditionalBlock expression
 * operating in streaming mode. It consists of a list of
 * children, some being OnEmptyExpr and/or OnNonEmptyExpr. When a child is an OnEmptyExpr,
 * the OnEmptyExpr is evaluated only if the expression is empty; if a child is an
 * OnNonEmptyExpr, the OnNonEmptyExpr is evaluated only if the expression is not empty.
 * One child is the "consuming argument"; the children before it are processed when the
 * feed is opened, and the children after it when the feed is closed.
 */

public class ConditionalBlockAdjunct extends TransmissionAdjunct implements FeedMaker {

    /**
     * Index of the consuming child; -1 means not yet computed.
     */
    private int consumingArg = -1;

    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // Computed before the superclass builds the watch, so the index is ready when the feed is
        // made.
        computeConsumingArg(getExpression());
        return super.getWatchMaker(forGrouping);
    }

    private void computeConsumingArg(Expression expression) throws XPathException {
        if (consumingArg == -1) {
            int i = 0;
            int arg = 0;
            // Each consuming operand overwrites arg, so the last one is chosen; for example,
            // sweeps [motionless, consuming, motionless, consuming] give 3. If no operand
            // consumes, arg stays 0.
            for (Operand o : (expression.operands())) {
                if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING) {
                    arg = i;
                }
                i++;
            }
            consumingArg = arg;
            if (consumingArg == -1) {
                throw new XPathException("No consuming subexpression found");
            }
        }
    }

    /**
     * Holds pending on-empty and on-non-empty children until it is known whether the block has
     * content.
     */
    public static class ConditionalBlockFeed extends ItemFeed {

        int consumingArg;
        /**
         * Stays true until a significant item or a parent node is seen.
         */
        boolean empty = true;
        private boolean consumingArgIsOnEmpty = false;
        /**
         * OnEmptyExpr children waiting to run at close if the block stays empty.
         */
        List<OnEmptyExpr> emptyPendingList = new ArrayList<OnEmptyExpr>();
        /**
         * OnNonEmptyExpr children waiting to run once the block becomes non-empty.
         */
        List<OnNonEmptyExpr> nonEmptyPendingList = new ArrayList<OnNonEmptyExpr>();
        /**
         * Items held back by addTentativeContent until significant content arrives; the list is
         * created on first use.
         */
        List<Item> tentativeContent = null;

        public ConditionalBlockFeed(ConditionalBlock exp, int arg, Feed result, XPathContext context) {
            super(exp, result, context);
            this.consumingArg = arg;
            // Recorded because close treats an OnEmptyExpr consuming child differently.
            consumingArgIsOnEmpty = exp.getChildExpression(arg) instanceof OnEmptyExpr;
        }

        public boolean isEmpty() {
            return empty;
        }

        public void addTentativeContent(Item item) {
            if (tentativeContent == null) {
                tentativeContent = new ArrayList<Item>();
            }
            tentativeContent.add(item);
        }

        private boolean isSignificant(Item item) {
            return SignificantItemDetector.isSignificant(item);
        }

        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            ConditionalBlock block = (ConditionalBlock) getExpression();
            Feed result = getResult();
            // Children before the consuming one are handled in order here, before any streamed
            // item arrives.
            for (int i = 0; i < consumingArg; i++) {
                // process the children that precede the consuming argument
                Expression child = block.getChildExpression(i);
                if (child instanceof OnEmptyExpr) {
                    if (empty) {
                        emptyPendingList.add((OnEmptyExpr) child);
                    }
                } else if (child instanceof OnNonEmptyExpr) {
                    if (empty) {
                        // Whether the block has content is not yet known, so this child waits for
                        // the first significant item.
                        nonEmptyPendingList.add((OnNonEmptyExpr) child);
                    } else {
                        SequenceIterator iter = child.iterate(getContext());
                        processItems(iter, result);
                    }
                } else {
                    SequenceIterator iter = child.iterate(getContext());
                    Item item;
                    while ((item = iter.next()) != null) {
                        // The first significant item from an ordinary child clears empty and
                        // releases the queued on-non-empty children before that item is written;
                        // for example, children [OnNonEmpty A, text "x", consuming] emit A and
                        // then "x".
                        if (empty && isSignificant(item)) {
                            empty = false;
                            for (OnNonEmptyExpr e : nonEmptyPendingList) {
                                SequenceIterator si = e.iterate(getContext());
                                processItems(si, result);
                            }
                        }
                        result.processItem(item);
                    }
                }
            }
        }


        public void close() throws XPathException {
            // Output from an OnEmptyExpr consuming child does not make the block non-empty, so the
            // flag is reset before the later children are examined.
            if (consumingArgIsOnEmpty) {
                empty = true;
            }
            ConditionalBlock block = (ConditionalBlock) getExpression();
            Feed result = getResult();
            // now process the children after the consuming argument
            for (int i = consumingArg + 1; i < block.size(); i++) {
                Expression child = block.getChildExpression(i);
                if (child instanceof OnEmptyExpr) {
                    if (empty) {
                        emptyPendingList.add((OnEmptyExpr) child);
                    }
                } else if (child instanceof OnNonEmptyExpr) {
                    if (empty) {
                        nonEmptyPendingList.add((OnNonEmptyExpr) child);
                    } else {
                        processItems(child.iterate(getContext()), getResult());
                    }
                } else {
                    // if this expression delivers anything significant, then
                    // the basic expression is non-empty.
                    SequenceIterator iter = child.iterate(getContext());
                    Item item;
                    while ((item = iter.next()) != null) {
                        // A significant item from a trailing child first flushes the tentative
                        // items and queued on-non-empty children, so they come before it in the
                        // output.
                        if (empty && isSignificant(item)) {
                            flushTentativeContent(result);
                            empty = false;
                        }
                        result.processItem(item);
                    }
                }
            }
            // Queued on-empty children run only if no significant content was seen anywhere; for
            // example, if every ordinary child yields only insignificant items, they all run here.
            if (empty) {
                for (OnEmptyExpr e : emptyPendingList) {
                    SequenceIterator si = e.iterate(getContext());
                    processItems(si, result);
                }
            }
            // Closes the result feed directly.
            result.close();
        }

        /**
         * Writes the held tentative items to out, then evaluates the queued on-non-empty children.
         */
        private void flushTentativeContent(Feed out) throws XPathException {
            if (tentativeContent != null && !tentativeContent.isEmpty()) {
                for (Item it : tentativeContent) {
                    out.processItem(it);
                }
                tentativeContent = null;
                // Changed only when tentative items were actually present.
                empty = false;
            }
            for (Expression e : nonEmptyPendingList) {
                processItems(e.iterate(getContext()), getResult());
            }
        }

        public void processItem(Item item) throws XPathException {
            // Streamed items from the consuming child follow the same rule as in open: the first
            // significant one releases the queued on-non-empty children ahead of itself.
            if (empty && isSignificant(item)) {
                empty = false;
                for (OnNonEmptyExpr e : nonEmptyPendingList) {
                    SequenceIterator si = e.iterate(getContext());
                    processItems(si, getResult());
                }
            }
            getResult().processItem(item);
        }

        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // Any parent node counts as content, without the significance test that items go
            // through.
            if (empty) {
                empty = false;
                for (OnNonEmptyExpr e : nonEmptyPendingList) {
                    SequenceIterator si = e.iterate(getContext());
                    processItems(si, getResult());
                }
            }
            return getResult().startSelectedParentNode(node, locationId);
        }

        public void endSelectedParentNode(Location locationId) throws XPathException {
            getResult().endSelectedParentNode(locationId);
        }

        public SequenceReceiver getReceiver() {
            // Events written through this receiver pass a SignificantItemDetector. When the first
            // significant item arrives it runs doAction, which flushes the tentative content and
            // queued on-non-empty children ahead of that item.
            return new SignificantItemDetector(super.getReceiver(), new SignificantItemDetector.Action() {
                public void doAction() throws XPathException {
                    ConditionalBlockFeed.this.flushTentativeContent(ConditionalBlockFeed.this.getResult());
                }
            });
        }
    }

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        // Makes sure consumingArg is set even when getWatchMaker has not been called.
        computeConsumingArg(getExpression());
        return new ConditionalBlockFeed((ConditionalBlock) getExpression(), consumingArg, out, context);
    }

}
