/*
 * Runs a mode's template rules over streamed nodes and items, writing results to the result feed.
 * open gathers parameters from the apply-templates expression, if there is one, and builds a local
 * context whose ManualIterator tracks focus and position. At a parent node's start, a matched rule
 * whose body is not consuming runs at once; a consuming body becomes an inversion watch anchored
 * on that node. With no rule, the built-in rule set's action array picks between copying, doing
 * nothing, failing, shallow copying, or applying templates to attributes and children through
 * nested actions. Other items go to processItem, and its failures go to dynamicError.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.ComponentInversion;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingSequenceWriter;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.feed.ShallowCopyEventFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.trans.TemplateRuleEE;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ITemplateCall;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyChildNodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.BuiltInRuleSet;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleSetWithWarnings;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;

/**
 * A feed corresponding to the following logic: "Apply templates to the items in the supplied sequence"
 */
public class ApplyTemplatesAction extends ItemFeed {

    /**
     * setMode must be called before any node or item arrives, since every processing path
     * dereferences this.
     */
    private Component.M mode;
    /**
     * Built once in open and reused: its iterator position grows with every node or item, and each
     * rule run overwrites its frame and parameters.
     */
    private XPathContextMajor localContext;
    private WatchManager watchManager;
    /**
     * Null until open computes them from the expression or a setter supplies them; nested actions
     * created here inherit the same sets.
     */
    private ParameterSet actualParams = null;
    private ParameterSet tunnelParams = null;

    // Flag set if tracing is enabled

    boolean tracing;

    /**
     * Create an ApplyTemplatesAction.
     *
     * @param expression  the xsl:apply-templates instruction. In the case of implicitly-invoked template rules
     *                    this is null.
     * @param result      the feed to which the output of the template is to be sent
     * @param context     the dynamic evaluation context
     */

    public ApplyTemplatesAction(Expression expression, Feed result, XPathContext context) {
        super(expression, result, context);
        // Tracing is read once here, so later changes to the controller's tracing setting are not
        // seen.
        tracing = context.getController().isTracing();
    }

    /**
     * Begin a construct. This notifies the feed actor that the construct has been recognized and
     * that streaming data can be expected.
     *
     * @param terminator invoked when processing is complete
     * @throws net.sf.saxon.trans.XPathException if a dynamic error occurs
     */
    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        // Null for implicitly invoked rules; their parameters then come only from setActualParams
        // and setTunnelParams.
        ITemplateCall exp = (ITemplateCall) getExpression();
        if (exp != null) {
            computeActualParams(exp.getActualParams());
            computeTunnelParams(exp.getTunnelParams());
        }
        // Its ManualIterator starts with no item; setMode must already have run for
        // setCurrentComponent to get the mode.
        localContext = getContext().newContext();
        localContext.setCurrentIterator(new ManualIterator());
        localContext.setCurrentComponent(mode);
    }

    /**
     * Set the values of the ordinary parameters, for use when the current item is recognized
     *
     * @param params the parameters supplied to apply-templates
     */

    public void computeActualParams(WithParam[] params) throws XPathException {
        actualParams = Instruction.assembleParams(getContext(), params);
    }

    /**
     * Set the values of the tunnel parameters, for use when the current item is recognized
     *
     * @param params the tunnel parameters supplied to apply-templates
     */

    public void computeTunnelParams(WithParam[] params) throws XPathException {
        tunnelParams = Instruction.assembleTunnelParams(getContext(), params);
    }

    public void setActualParams(ParameterSet params) throws XPathException {
        actualParams = params;
    }

    public void setTunnelParams(ParameterSet params) throws XPathException {
        tunnelParams = params;
    }

    protected XPathContext getLocalContext() {
        return localContext;
    }

    public void setMode(Component.M mode) {
        this.mode = mode;
    }

    public Component getMode() {
        return mode;
    }

    public void setWatchManager(WatchManager watchManager) {
        this.watchManager = watchManager;
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        if (tracing) {
            TraceListener listener = getContext().getController().getTraceListener();
            listener.startCurrentItem(node);
        }
        // Focus moves to the node and position advances before matching, so position() counts
        // every node and item offered to this action.
        ManualIterator iter = (ManualIterator) localContext.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();
        ComponentInversion inversion = null;
        Rule rule = getRule(node);
        // No user rule matched, so the built-in rule set's action array decides; its first entry
        // selects the branch.
        if (rule == null) {
            BuiltInRuleSet builtInRuleSet = mode.getActor().getBuiltInRuleSet();
            if (builtInRuleSet instanceof RuleSetWithWarnings) {
                ((RuleSetWithWarnings) builtInRuleSet).outputWarning(node, localContext);
            }
            int[] action = builtInRuleSet.getActionForParentNodes(node.getNodeKind());
            switch (action[0]) {
            case 1:
                // Copy the whole node to the result
                {
                    Feed out = new NoOpenOrCloseFeed(getResult(), getContext());
                    // Adding a watch anchored on this node copies the node while its events stream
                    // past.
                    Watch copyWatch = CopyOfFeed.getWatch(out, AnchorPattern.getInstance(), watchManager, getContext());
                    watchManager.addWatch(copyWatch, true);
                }
                return null;
            // No output and no watch, so this action ignores this node's content.
            case 3:
                return null;
            case 4:
                {
                    // Fails with XTDE0555, naming the node's path and carrying the start event's
                    // location.
                    XPathException err = new XPathException("No user-defined template rule matches the node "
                                                                    + Navigator.getPath(node), "XTDE0555");
                    err.setLocator(locationId);
                    throw err;
                }
            case 5:
                // Shallow-copy the node and apply templates to its children, by explicitly
                // setting up a watch on the child nodes of the anchor node.
                {
                    SequenceReceiver receiver = getResult().getReceiver();
                    // Children's results from the nested action pass through the shallow-copy feed
                    // on their way to the result receiver.
                    Feed out = new ShallowCopyEventFeed(mode.getActor(), new DecomposingFeed(receiver), localContext);
                    ApplyTemplatesAction actor = new ApplyTemplatesAction(null, out, localContext);
                    actor.setMode(mode);
                    actor.setWatchManager(this.watchManager);
                    actor.setActualParams(actualParams);
                    actor.setTunnelParams(tunnelParams);
                    // The trigger fires for each child of this node and hands it to the nested
                    // action with the same mode and parameters.
                    watchManager.addWatch(new Trigger(CHILD_NODE_SELECTION, actor, localContext), true);
                    return null;
                }
            default:
                {
                    boolean applyTemplatesToAttributes = false;
                    boolean applyTemplatesToChildren = false;
                    // Codes 6 and 7 may appear at any position in the array; each one sets its own
                    // flag.
                    for (int i : action) {
                        if (i == 6) {
                            applyTemplatesToAttributes = true;
                        } else if (i == 7) {
                            applyTemplatesToChildren = true;
                        }
                    }

                    // Runs only for an element. Templates for the nodes from iterateAxis
                    // run synchronously now, before any child events, in a fresh context focused
                    // on those nodes.
                    if (applyTemplatesToAttributes && node.getNodeKind() == Type.ELEMENT) {
                        AxisIterator atts = node.iterateAxis(AxisInfo.ATTRIBUTE);
                        XPathContextMajor attributeContext = localContext.newContext();
                        attributeContext.setCurrentIterator(new FocusTrackingIterator(atts));
                        // Attribute templates write straight to this action's result.
                        SequenceWriter sw = new StreamingSequenceWriter(getPipelineConfiguration(), getResult());
                        attributeContext.setReceiver(sw);
                        mode.getActor().applyTemplates(actualParams, tunnelParams, attributeContext, locationId);
                    }
                    if (applyTemplatesToChildren) {
                        Feed out = new NoOpenOrCloseFeed(getResult(), localContext);
                        // The nested action for the children keeps the same mode and parameters,
                        // so they are matched as if templates were applied from here.
                        ApplyTemplatesAction actor = new ApplyTemplatesAction(null, out, getContext());
                        actor.setMode(mode);
                        actor.setWatchManager(this.watchManager);
                        actor.setActualParams(actualParams);
                        actor.setTunnelParams(tunnelParams);
                        Watch watch = new Trigger(CHILD_NODE_SELECTION, actor, localContext);
                        watchManager.addWatch(watch, true);
                    }
                    break;
                }
            }
        } else {
            TemplateRuleEE template = (TemplateRuleEE) rule.getAction();
            template.initialize();
            Expression body = template.getBody();
            // A body that does not consume the stream runs now, before child events arrive; a
            // consuming body needs an inversion fed by the events that follow.
            if (Streamability.getSweep(body) != Sweep.CONSUMING) {
                localContext.openStackFrame(template.getStackFrameMap());
                localContext.setLocalParameters(actualParams);
                localContext.setTunnelParameters(tunnelParams);
                localContext.setCurrentTemplateRule(rule);
                localContext.setCurrentMode(mode);
                localContext.setCurrentComponent(mode);
                localContext.setReceiver(new StreamingSequenceWriter(getPipelineConfiguration(), getResult()));
                body.process(localContext);
            } else {
                // Only this branch sets inversion, so the watch below is added only for consuming
                // bodies; the frame is opened now for that watch to use.
                inversion = template.getInversion();
                localContext.openStackFrame(inversion.getStackFrame());
                localContext.setLocalParameters(actualParams);
                localContext.setTunnelParameters(tunnelParams);
                localContext.setCurrentTemplateRule(rule);
                localContext.setCurrentMode(mode);
                localContext.setCurrentComponent(mode);
            }

        }

        if (inversion != null) {
            // Anchored on this node and registered with watchManager, the watch receives the
            // node's content as it streams.
            Watch watch = inversion.getWatch(watchManager, new NoOpenOrCloseFeed(getResult(), getContext()), localContext);
            watch.setAnchorNode(node);
            watchManager.addWatch(watch, true);
        }

        return null;
    }

    /**
     * Matching happens in localContext, whose focus is already on the node being matched.
     */
    protected Rule getRule(FleetingNode node) throws XPathException {
        return mode.getActor().getRule(node, localContext);
    }

    /**
     * Apply the action to a given item
     *
     * @param item the item to be processed
     */
    @Override
    public void processItem(Item item) throws XPathException {
        // Once the action has failed, later items are ignored.
        if (!hasFailed()) {
            if (tracing) {
                TraceListener listener = getContext().getController().getTraceListener();
                listener.startCurrentItem(item);
            }
            Rule rule = mode.getActor().getRule(item, localContext);
            localContext.setCurrentTemplateRule(rule);
            localContext.setCurrentComponent(mode);
            localContext.setCurrentMode(mode);
            ManualIterator iter = (ManualIterator) localContext.getCurrentIterator();
            iter.setContextItem(item);
            iter.incrementPosition();
            if (rule == null) {
                BuiltInRuleSet rules = mode.getActor().getBuiltInRuleSet();
                // Built-in rules write through a minor context, so localContext keeps its own
                // receiver.
                XPathContext minorContext = localContext.newMinorContext();
                minorContext.setReceiver(new StreamingSequenceWriter(getPipelineConfiguration(), getResult()));
                try {
                    rules.process(item, actualParams, tunnelParams, minorContext, ExplicitLocation.UNKNOWN_LOCATION);
                } catch (XPathException e) {
                    // The error goes to dynamicError, and the return means the trace end event is
                    // not sent for this item.
                    dynamicError(e);
                    return;
                }
            } else {
                TemplateRule template = (TemplateRule) rule.getAction();
                template.initialize();
                localContext.openStackFrame(template.getStackFrameMap());
                localContext.setLocalParameters(actualParams);
                localContext.setTunnelParameters(tunnelParams);
                localContext.setReceiver(new StreamingSequenceWriter(getPipelineConfiguration(), getResult()));
                try {
                    template.apply(localContext);
                } catch (XPathException e) {
                    dynamicError(e);
                    return;
                }
            }
            if (tracing) {
                TraceListener listener = getContext().getController().getTraceListener();
                listener.endCurrentItem(item);
            }
        }
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        // Only tracing reacts here; the end event reports the outer context's item rather than the
        // node from the start event.
        if (tracing) {
                TraceListener listener = getContext().getController().getTraceListener();
                listener.endCurrentItem(getContext().getContextItem());
            }
    }

    /**
     * Terminate the instruction that has been streaming data
     *
     * @throws net.sf.saxon.trans.XPathException if a dynamic error occurs
     */

    @Override
    public void close() throws XPathException {
        super.close();

    }


    /**
     * Matches any child node whose parent matches the anchor pattern, so a Trigger using it fires
     * once per child of the anchor node.
     */
    private static AncestorQualifiedPattern CHILD_NODE_SELECTION = new AncestorQualifiedPattern(
            new NodeTestPattern(AnyChildNodeTest.getInstance()), AnchorPattern.getInstance(), AxisInfo.PARENT);


}
