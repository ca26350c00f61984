package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.SimpleStepExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Support for streaming of expressions that create a selection and then transmit the selected items
 * to a feed.
 */
public abstract class TransmissionAdjunct extends StreamingAdjunct implements FeedMaker {

    /**
     * Make a watch to support the consuming operands of this expression, if any.
     *
     * @param forGrouping is set to true to indicate that an open watch is needed to support xsl:for-each-group,
     *                    or xsl:merge, or regex-group(). set to false for other requirements, such as supplying data to
     *                    a function.
     * @return  the relevant WatchMaker, or null if the expression's posture is not incremental
     *
     */

    /*@Nullable*/
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // Watches are offered only for incremental postures. Null tells the caller that no watch
        // is needed.
        final Posture posture = Streamability.getPosture(getExpression());
        if (posture.isIncremental()) {
            return new WatchMaker() {
                public Trigger makeWatch(WatchManager watchManager, final Feed out, final XPathContext context) throws XPathException {
                    // The expression is read when the watch is made, not when the WatchMaker is
                    // created.
                    return makeTransmissionFlow(watchManager, getExpression(), out, context);
                }
            };
        } else {
            return null;
        }
    }


    /**
     * Make a trigger that passes the items selected by the transmitted operand of the given
     * expression to the feed of this expression.
     */

    public Trigger makeTransmissionFlow(WatchManager watchManager, /*@NotNull*/ Expression exp,
                                        Feed out, XPathContext context)
            throws XPathException {
        /*@Nullable*/ Expression select = null;
        // The first choice is a consuming operand evaluated with the same focus as the expression.
        for (Operand o : exp.operands()) {
            if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING 
                    && o.hasSameFocus()) {
                select = o.getChildExpression();
                break;
            }
        }
        if (select == null) {
            // The second choice is a same-focus operand whose usage is transmission.
            for (Operand o : exp.operands()) {
                if (o.hasSameFocus() &&
                        o.getUsage() == OperandUsage.TRANSMISSION) {
                    select = o.getChildExpression();
                    break;
                }
            }
        }
        /*@Nullable*/ Pattern selection = null;
        // The last resort handles a step from a user function parameter along the child or
        // descendant axis. It becomes a pattern anchored at the supplied node through the parent
        // or ancestor axis, and any other axis leaves selection null.
        if (select == null && exp instanceof SimpleStepExpression) {
            SimpleStepExpression sse = (SimpleStepExpression)exp;
            Expression lhs = sse.getLhsExpression();
            if (lhs instanceof LocalVariableReference &&
                    ((LocalVariableReference) lhs).getBinding() instanceof UserFunctionParameter) {
                AxisExpression ae = (AxisExpression)sse.getRhsExpression();
                byte axis = ae.getAxis();
                if (axis == AxisInfo.CHILD) {
                    selection = new AncestorQualifiedPattern(new NodeTestPattern(ae.getNodeTest()), AnchorPattern.getInstance(), AxisInfo.PARENT);
                } else if (axis == AxisInfo.DESCENDANT) {
                    selection = new AncestorQualifiedPattern(new NodeTestPattern(ae.getNodeTest()), AnchorPattern.getInstance(), AxisInfo.ANCESTOR);
                }
            }
        }
        // With no operand and no pattern there is nothing to watch, so SXST0067 is raised.
        if (select == null && selection == null) {
            throw new XPathException("No transmission watch for " + exp.toShortString(), "SXST0067", exp.getLocation());
        }
        if (select != null && selection==null) {
            // toStreamingPattern may return null. In that case the selected operand is streamed
            // through its own adjunct below.
            selection = Streamability.toStreamingPattern(select, context.getConfiguration());
        }
        Feed fw = makeItemFeed(watchManager, out, context);
        if (selection != null) {
            // The trigger fires on nodes matching the pattern and passes them into this
            // expression's feed.
            return new Trigger(selection, fw, context);
        } else {
            // In the recursive case the selected operand must itself be a transmission expression,
            // and its flow is chained into fw. Any other adjunct raises SXST0067.
            StreamingAdjunct sa = makeStreamingAdjunct(getConfiguration(), select);
            if (sa instanceof TransmissionAdjunct) {
                return ((TransmissionAdjunct) sa).makeTransmissionFlow(watchManager, select, fw, context);
            } else {
                throw new XPathException("No transmission filter available for " + select.toShortString(), "SXST0067", exp.getLocation());
            }
        }
    }
}
