package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.ManualGroupIterator;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.ForEachGroupParallelAction;
import com.welromex.ee.stream.watch.ForEachGroupPartitionAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.SequenceExtent;

/**
 * Streaming code for the XSLT for-each-group instruction. A streamed population is handled by the grouping or
 * partitioning watch makers; a grounded population is collected in memory and then grouped.
 */
public class ForEachGroupAdjunct extends ForEachAdjunct {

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
        // The algorithm codes, as the reason messages show: 0 is group-by, 1 is group-adjacent, 2
        // is group-starting-with and 3 is group-ending-with.
        ForEachGroup exp = (ForEachGroup) getExpression();
        Expression select = exp.getSelectExpression();
        Expression action = exp.getActionExpression();
        Expression key = exp.getGroupingKey();
        int algorithm = exp.getAlgorithm();

        PostureAndSweep ps = Streamability.getStreamability(select, contextInfo, reasons);
        // A grounded population is held in memory, so the rules below for streamed grouping do not
        // apply.
        if (ps.getPosture() == Posture.GROUNDED) {
            // A grounded population is treated like any other grounded for-each
            return super.computeStreamability(contextInfo, reasons);
        }

        if (algorithm == 0) {
            // group-by: streamable only within xsl:fork, and only with a motionless grouping key
            if (!exp.isInFork()) {
                if (reasons != null) {
                    reasons.add("The xsl:for-each-group instruction has an @group-by attribute and is not within xsl:fork");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            // Reasons from the key's own analysis are not collected, so only the single message
            // below is recorded.
            if (Streamability.getStreamability(key, contextInfo, null).getSweep() != Sweep.MOTIONLESS) {
                if (reasons != null) {
                    reasons.add("The xsl:for-each-group/@group-by expression is not motionless");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }

        if (algorithm == 1 && Streamability.getStreamability(key, contextInfo, null).getSweep() != Sweep.MOTIONLESS) {
            if (reasons != null) {
                reasons.add("The xsl:for-each-group/@group-adjacent expression is not motionless");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        if (algorithm == 2 || algorithm == 3) {
            // For starting-with and ending-with the key is a pattern, so this cast depends on the
            // algorithm being 2 or 3.
            Pattern pattern = (Pattern) key;
            if (!pattern.isMotionless()) {
                if (reasons != null) {
                    String s = algorithm == 2 ? "starting-with" : "ending-with";
                    reasons.add("The xsl:for-each-group/@group-" + s + " pattern is not motionless");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }


        // A sort on the groups, either in the instruction or in the select, makes the instruction
        // non-streamable.
        if (exp.getSortKeyDefinitions() == null && !(select instanceof SortExpression)) {
            // The action is analysed with the type and posture of the population items as its
            // context item.
            ContextItemStaticInfo info2 = new ContextItemStaticInfoEE(select.getItemType(), false, ps.getPosture());
            Streamability.getStreamability(action, info2, reasons);
            // A crawling select can deliver overlapping nodes, so a consuming action would need to
            // read the same input twice.
            if (Streamability.getPosture(select) == Posture.CRAWLING && Streamability.getSweep(action) == Sweep.CONSUMING) {
                if (reasons != null) {
                    reasons.add("The xsl:for-each-group/@select expression has crawling posture (that is, it can select overlapping nodes)");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            // The result has the action's posture and the wider of the two sweeps, because the
            // select and the action both read the input.
            return new PostureAndSweep(
                    Streamability.getPosture(action),
                    Sweep.wider(Streamability.getSweep(select), Streamability.getSweep(action))
            );
        } else {
            // Sorted groups are not streamable
            if (reasons != null) {
                reasons.add("Groups cannot be sorted when streaming");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
    }

    /**
     * Get a WatchMaker (which will be used to construct a Trigger) for triggering a particular action on certain
     * conditions; the WatchMaker can be called many times to create distinct Triggers
     *
     * @param forGrouping true if the watch creator wishes to create a Trigger to test for grouping conditions
     * @return a WatchMaker for the grouping action, or null if the selected population is grounded
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        Configuration config = getConfiguration();
        Expression select = ((ForEachGroup) getExpression()).getSelectExpression();
        // No watch is needed for a grounded population, so callers must handle a null result.
        if (Streamability.getPosture(select) == Posture.GROUNDED) {
            return null;
        }
        // This may return null when the select cannot be written as a pattern; a transmission flow
        // is then used instead.
        Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, config, null);
        StreamingAdjunct sa = StreamingAdjunct.makeStreamingAdjunct(config, select);
        // The inversion is computed once here and shared by every trigger that this WatchMaker
        // creates.
        final Inversion actionInversion = getActionInversion(true);
        // Group-by uses the parallel action; the other algorithms partition the population in
        // document order.
        if (((ForEachGroup) getExpression()).getAlgorithm() == 0) {
            return new WatchMaker() {
                public Trigger makeWatch(final WatchManager watchManager, Feed out, XPathContext context)
                        throws XPathException {
                    // Each call makes a new actor, so distinct triggers never share grouping
                    // state.
                    ForEachGroupParallelAction actor = new ForEachGroupParallelAction(watchManager, (ForEachGroup) getExpression(), out, context);
                    if (actionInversion != null) {
                        actor.setInversion(actionInversion);
                    }
                    if (selection != null) {
                        // The selection can be expressed as a streaming pattern
                        return new Trigger(selection, actor, context);
                    } else {
                        // This cast relies on the adjunct for a non-pattern select being a
                        // TransmissionAdjunct.
                        return ((TransmissionAdjunct) sa).makeTransmissionFlow(watchManager, select, actor, context);
                    }
                }
            };
        } else {
            return new WatchMaker() {
                public Trigger makeWatch(final WatchManager watchManager, Feed out, XPathContext context)
                        throws XPathException {
                    ForEachGroupPartitionAction actor = new ForEachGroupPartitionAction(watchManager, (ForEachGroup) getExpression(), out, context);
                    if (actionInversion != null) {
                        actor.setInversion(actionInversion);
                    }
                    if (selection != null) {
                        // The selection can be expressed as a streaming pattern
                        return new Trigger(selection, actor, context);
                    } else {
                        return ((TransmissionAdjunct) sa).makeTransmissionFlow(watchManager, select, actor, context);
                    }
                }
            };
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
        ForEachGroup instruction = (ForEachGroup) getExpression();
        if (Streamability.getPosture(instruction.getSelectExpression()) == Posture.GROUNDED) {
            // Grounded population: group-by needs the whole population; the other algorithms
            // deliver each group as soon as it is complete
            if (instruction.getAlgorithm() == 0) {
                // Group-by cannot emit any group until the whole population has been seen.
                return new GroupedGroundedDistributedFeed(instruction, out, context);
            }
            // The boundary tester is built with this context, so the ManualIterator must be
            // installed before the feed is constructed; processItem reads it back by casting.
            XPathContext actionContext = context.newMinorContext();
            ManualIterator actionIter = new ManualIterator();
            actionContext.setCurrentIterator(actionIter);
            return new GroupedGroundedFeed(instruction, out, actionContext);
        } else {
            // Streamed population: partition the items as they arrive
            Inversion actionInversion = getActionInversion(true);
            // A streamed population always uses the partition action here, whatever the algorithm.
            ForEachGroupPartitionAction actor =
                    new ForEachGroupPartitionAction(
                            watchManager, (ForEachGroup) getExpression(), out, context);
            if (actionInversion != null) {
                actor.setInversion(actionInversion);
            }
            return actor;
        }
    }

    /**
     * Factory method to make a boundary tester for a ForEachGroup instruction
     * @param instruction the ForEachGroup instruction
     * @param populationContext the context in which the population items are evaluated
     * @return a tester for group-adjacent, group-starting-with or group-ending-with
     */
    public static GroupBoundaryTester makeBoundaryTester(ForEachGroup instruction, XPathContext populationContext) {

        // Only algorithms 1 to 3 are valid here; group-by (0) throws an AssertionError.
        GroupBoundaryTester boundaryTester = null;
        int algorithm = instruction.getAlgorithm();
        if (algorithm == 1) {
            boundaryTester = new GroupAdjacentTester(instruction, populationContext);
        } else if (algorithm == 2) {
            boundaryTester = new GroupStartingTester(instruction, populationContext);
        } else if (algorithm == 3) {
            boundaryTester = new GroupEndingTester(instruction, populationContext);
        } else {
            throw new AssertionError("Unsupported grouping algorithm for partitioned streaming");
        }
        return boundaryTester;
    }

    /**
     * ItemFeed for a grounded population that delivers each group to the action as soon as the
     * boundary tester reports that the group is complete.
     */

    private static class GroupedGroundedFeed extends ItemFeed {

        private List<Item> currentGroup = new ArrayList<Item>();
        /**
         * Incremented at each boundary the tester reports, and used as the position of the group
         * that is delivered.
         */
        private int groupCounter = 0;
        private GroupBoundaryTester boundaryTester;
        /**
         * Set only for group-adjacent; for the other algorithms it stays null.
         */
        private AtomicSequence currentGroupingKey;

        public GroupedGroundedFeed(ForEachGroup instruction, Feed result, XPathContext context) {
            super(instruction, result, context);
            boundaryTester = makeBoundaryTester(instruction, context);
        }


        @Override
        public void processItem(Item item) throws XPathException {
            ManualIterator popIter = (ManualIterator) getContext().getCurrentIterator();
            // The context item and position are set before the tester is notified, so the tester
            // sees the new item at its own position.
            popIter.setContextItem(item);
            popIter.incrementPosition();
            boolean startNewGroup = boundaryTester.notifyItem();
            if (startNewGroup) {
                // The previous group is delivered before the list is cleared and the counter is
                // increased, so it keeps its own position and key.
                processCompletedGroup();
                currentGroup.clear();
                groupCounter++;
                // The key is taken after the previous group has been delivered, so it belongs to
                // the group that starts with this item.
                if (boundaryTester instanceof GroupAdjacentTester) {
                    currentGroupingKey = ((GroupAdjacentTester) boundaryTester).getCurrentGroupingKey();
                }
            }
            // The item is added after the boundary has been handled, so an item that starts a
            // group becomes that group's first member.
            currentGroup.add(item);
        }

        @Override
        public void close() throws XPathException {
            // The last group has no following boundary, so it is flushed here; an empty population
            // delivers nothing.
            processCompletedGroup();
            super.close();
        }

        private void processCompletedGroup() throws XPathException {
            if (!currentGroup.isEmpty()) {
                XPathContextMajor c2 = getContext().newContext();
                // The first item of the group is the context item, with the group number as its
                // position.
                ManualIterator popIter = new ManualIterator(currentGroup.get(0), groupCounter);
                c2.setCurrentIterator(popIter);
                ManualGroupIterator gi = new ManualGroupIterator(currentGroup.get(0), 1);
                gi.setCurrentGroup(currentGroup);
                gi.setCurrentGroupingKey(currentGroupingKey);
                c2.setCurrentGroupIterator(gi);
                c2.setReceiver(ComplexContentOutputter.makeComplexContentReceiver(getReceiver(), null) );
                ((ForEachGroup) getExpression()).getActionExpression().process(c2);
            }
        }
    }

    /**
     * Specialized feed that collects the whole population, runs the group-by algorithm, then applies
     * the action to each group in turn.
     */
    private static class GroupedGroundedDistributedFeed extends ItemFeed {

        /**
         * The whole population is kept in memory until close.
         */
        private List<Item> population = new ArrayList<Item>();

        public GroupedGroundedDistributedFeed(ForEachGroup instruction, Feed result, XPathContext context) {
            super(instruction, result, context);
        }


        @Override
        public void processItem(Item item) throws XPathException {
            population.add(item);
        }

        @Override
        public void close() throws XPathException {
            ForEachGroup inst = (ForEachGroup) getExpression();

            // Wrap the collected population as a literal so that the grouping algorithm can be applied to it

            Literal pop = Literal.makeLiteral(SequenceExtent.makeSequenceExtent(population));

            // Generate the iterator that delivers each group in turn

            GroupIterator groupIterator = inst.getGroupIterator(pop, getContext());
            // The group iterator is wrapped so that the action sees the current group's item and
            // position.
            FocusIterator focusIterator = new FocusTrackingIterator(groupIterator);
            XPathContextMajor c2 = getContext().newContext();
            c2.setCurrentIterator(focusIterator);
            c2.setCurrentGroupIterator(groupIterator);
            // The current template rule is cleared while the action runs.
            c2.setCurrentTemplateRule(null);
            c2.setReceiver(getResult().getReceiver() );

            // Each call to next advances to the next group, and the action then runs once for that
            // group.
            while (focusIterator.next() != null) {
                inst.getActionExpression().process(c2);
            }

            // The result is closed only after every group has been processed.
            super.close();
        }
    }
}
