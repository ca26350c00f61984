package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Fork;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming code for xsl:fork, where every branch reads the same streamed input in a single pass.
 */
public class ForkAdjunct extends StreamingAdjunct {

    /**
     * One entry per branch, in branch order; a branch that is not consuming has null. The array is
     * filled on the first call to getWatchMaker.
     */
    private Inversion[] actionInversions;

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
        Fork exp = (Fork) getExpression();
        if (exp.getSize() == 0) {
            // an empty fork does nothing
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        // Every branch must be grounded, except that at most one branch may return streamed
        // nodes; that branch then determines the result.
        PostureAndSweep eccentric = null;
        for (Operand o : exp.operands()) {
            PostureAndSweep ps = Streamability.getStreamability(o.getChildExpression(), contextInfo, reasons);
            // A single roaming or free-ranging branch makes the whole fork non-streamable.
            if (ps.getPosture() == Posture.ROAMING || ps.getSweep() == Sweep.FREE_RANGING) {
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            } else if (ps.getPosture() == Posture.GROUNDED) {
                // A grounded branch returns no streamed nodes, whatever its sweep.
            } else if (eccentric != null) {
                if (reasons != null) {
                    reasons.add("At most one branch of the xsl:fork may return streamed nodes");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            } else {
                // This is the first branch with a non-grounded posture, consuming or motionless;
                // any second such branch is rejected above.
                eccentric = ps;
            }
        }
        if (eccentric != null) {
            return eccentric;
        } else {
            // All branches are grounded, so the result is grounded, and it is treated as consuming
            // because the fork reads the input.
            return new PostureAndSweep(Posture.GROUNDED, Sweep.CONSUMING);
        }
    }

    /**
     * Get a WatchMaker (which will be used to construct a Trigger) for triggering a particular action on certain
     * conditions; the WatchMaker can be called many times to create distinct Triggers
     *
     * @param forGrouping true if the watch creator wishes to create a Trigger to test for grouping conditions
     * @return a WatchMaker whose triggers feed all branches of the fork
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        final Fork fork = (Fork) getExpression();
        // The inversions are computed only once, so the forGrouping value of the first call
        // applies to all later calls.
        if (actionInversions == null) {
            actionInversions = new Inversion[fork.getSize()];
            int i = 0;
            for (Operand o : fork.operands()) {
                if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING) {
                    actionInversions[i] = Inversion.invertExpression(o.getChildExpression(), forGrouping);
                } else {
                    actionInversions[i] = null;
                }
                i++;
            }
        }
        return new WatchMaker() {
            public Trigger makeWatch(final WatchManager watchManager, Feed out, XPathContext context)
                    throws XPathException {
                // The trigger fires at the anchor; the branches register their own watches when
                // the ForkFeed is opened.
                return new Trigger(
                        AnchorPattern.getInstance(),
                        new ForkFeed(getExpression(), out, context, watchManager),
                        context);
            }
        };
    }

    /**
     * Feed that runs each branch of the fork into its own writer, and on close delivers the
     * collected results in branch order. The feed for a consuming branch is wrapped in a copy
     * only if the posture of the branch is not grounded.
     */
    private class ForkFeed extends ItemFeed {

        WatchManager watchManager;
        SequenceOutputter[] writers;

        public ForkFeed(Expression exp, Feed result, XPathContext context, WatchManager watchManager) {
            super(exp, result, context);
            this.watchManager = watchManager;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            Fork fork = (Fork) getExpression();
            // The writer indexes match actionInversions, so results can be emitted in branch
            // order.
            writers = new SequenceOutputter[fork.getSize()];
            int i = 0;
            for (Operand o : fork.operands()) {
                SequenceOutputter writer = new SequenceOutputter(getPipelineConfiguration());
                writers[i] = writer;
                if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING) {
                    ItemFeed feed = new FeedToOutputter(writer, this, getContext());
                    if (Streamability.getPosture(o.getChildExpression()) != Posture.GROUNDED) {
                        // Streamed nodes from a non-grounded branch are copied before being held
                        // in the writer.
                        feed = new CopyOfFeed(watchManager, feed, getContext());
                    }
                    // Not null here, because getWatchMaker created an inversion for every
                    // consuming branch.
                    watchManager.addWatch(actionInversions[i].getWatch(watchManager, feed, getContext()), true);
                } else {
                    // A non-consuming branch is evaluated immediately, sending its output to the
                    // writer assigned to this branch.
                    SequenceReceiver saved = getContext().getReceiver();
                    getContext().setReceiver(writer);
                    // A non-consuming branch runs during open, before any streamed input arrives.
                    o.getChildExpression().process(getContext());
                    getContext().setReceiver(saved);
                }
                i++;
            }

        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // The watches for the branches are registered in open(), so nothing is done here.
            return null;
        }

        @Override
        public void processItem(Item item) throws XPathException {
            // Items go to the feeds of the individual branches, never to this feed
            throw new UnsupportedOperationException();
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            // Nothing to do
        }

        @Override
        public void close() throws XPathException {
            // After a failure nothing is delivered and the result feed is not closed.
            if (!hasFailed()) {
                Feed out = getResult();
                // Output is written branch by branch, not in the order in which the items arrived.
                for (SequenceOutputter writer : writers) {
                    for (Item it: writer.getList()) {
                        out.processItem(it);
                    }
                }
                out.close();
            }
            writers = null;
        }

    }

    /**
     * Collects the items of one consuming branch into a SequenceOutputter and reports failure to
     * the ForkFeed.
     */
    public static final class FeedToOutputter extends ItemFeed {

        SequenceOutputter writer;
        Feed notifyOnFailure;

        public FeedToOutputter(SequenceOutputter writer, Feed notifyOnFailure, XPathContext context) {
            super(notifyOnFailure, context);
            this.writer = writer;
            this.notifyOnFailure = notifyOnFailure;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            // nothing needs to be done
        }

        @Override
        public void processItem(Item item) throws XPathException {
            // Items that arrive after a failure are discarded.
            if (!hasFailed()) {
                writer.append(item);
            }
        }

        @Override
        public void close() throws XPathException {
            if (!hasFailed()) {
                writer.close();
            }
        }

        @Override
        public SequenceReceiver getReceiver() {
            return writer;
        }

        /**
         * Report that the operation has failed, passing the failure on to the feed to be notified
         * if that feed is an ItemFeed
         */
        @Override
        public void setHasFailed() {
            if (notifyOnFailure instanceof ItemFeed) {
                ((ItemFeed)notifyOnFailure).setHasFailed();
            }
        }
    }
}
