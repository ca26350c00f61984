/*
 * Lets an expression with a consuming operand be streamed by placing an action feed, supplied by a
 * subclass, on that operand's stream. getWatchMaker finds the consuming operand and tries two
 * routes in turn. The first turns the operand into a streaming pattern and fires a Trigger on each
 * match. The second, used when the operand's posture is incremental, reuses the operand's own
 * TransmissionAdjunct flow. Both routes call makeComposingAction when the watch is built; when
 * neither applies, null is returned.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * A ComposingAdjunct is an adjunct to an expression that allows it (potentially at least) to be evaluated
 * in streaming mode by using an adapter.
 */
public abstract class ComposingAdjunct extends StreamingAdjunct {

    /**
     * Subclasses build here the feed that receives the items selected by the consuming operand and
     * writes the composed result to out.
     */
    public abstract Feed makeComposingAction(WatchManager watchManager, Feed out, XPathContext context);

    @Override
    public WatchMaker getWatchMaker(final boolean forGrouping) throws XPathException {
        Operand consumingChild = Streamability.getConsumingOperand(getExpression());
        final Expression select = (consumingChild == null ? null : consumingChild.getChildExpression());
        // Without a consuming operand there is nothing to watch.
        if (select == null) {
            return null;
        }
        // try to express the consuming operand as a streaming pattern
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        // With a pattern, matching nodes are handed to a Trigger that forwards each one to the
        // composing action.
        if (selection != null) {
            return new WatchMaker() {
                public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) {
                    PipelineConfiguration pipe = watchManager.getPipelineConfiguration();
                    Feed action = makeComposingAction(watchManager, out, context);
                    Trigger watch = new Trigger(selection, action, context);
                    // The trigger takes the pipeline configuration of the watch manager that is
                    // building it.
                    watch.setPipelineConfiguration(pipe);
                    return watch;
                }
            };
        } else if (Streamability.getPosture(select).isIncremental()) {
            // otherwise use the consuming operand's own transmission adjunct, if it has one
            final StreamingAdjunct adjunct = StreamingAdjunct.makeStreamingAdjunct(getConfiguration(), select);
            // Only a TransmissionAdjunct can provide a flow for the operand; other adjunct kinds
            // fall through to null.
            if (adjunct instanceof TransmissionAdjunct) {
                return new WatchMaker() {
                    public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                        Feed action = makeComposingAction(watchManager, out, context);
                        return ((TransmissionAdjunct)adjunct).makeTransmissionFlow(watchManager, select, action, context);
                    }
                };
            }
        }
        // else no watch possible
        return null;
    }
}
