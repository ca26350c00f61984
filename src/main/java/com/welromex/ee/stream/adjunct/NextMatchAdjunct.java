/*
 * Decides streamability of xsl:next-match and starts its template matching from a watch.
 * computeStreamability puts a synthetic striding context-item operand, standing for the node
 * handed to the matched templates, ahead of the instruction's real operands and applies the
 * general streamability rules to them all. getWatchMaker yields triggers that run a
 * NextMatchAction in the current mode.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.watch.NextMatchAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * Streaming adjunct for an xsl:next-match instruction
 *
 */
public class NextMatchAdjunct extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfo contextInfo, List<String> reasons) {
        // Construct nav fed by context item of xsl:next-match/xsl:apply-templates, and B expression containing it
        ArrayList<Operand> list = new ArrayList<Operand>(10);
        // A context item expression carrying the instruction's location, so that errors about it
        // point at the instruction.
        ContextItemExpression cie = new ContextItemExpression();
        ExpressionTool.copyLocationInfo(getExpression(), cie);
        // strides so as not to consume the context item prematurely
        cie.setStaticInfo(new ContextItemStaticInfoEE(
                // item type should actually be the static context item type
                AnyNodeTest.getInstance(),
                false, Posture.STRIDING));
        // ABSORPTION usage with a single-node type makes the general rules treat the context node
        // as fully read by this instruction.
        list.add(new Operand(getExpression(), cie,
                new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.SINGLE_NODE)));

        // The real operands follow the synthetic one, so all of them are judged together.
        for (Operand o : getExpression().operands()) {
            list.add(o);
        }
        return Streamability.generalStreamabilityRules(getExpression(), list, contextInfo, reasons);
    }

    @Override
    public WatchMaker getWatchMaker(final boolean forGrouping) throws XPathException {
        return new WatchMaker() {
            public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                // The mode is read from the context when the watch is made, and it is given to the
                // action together with the watch manager before the trigger is returned.
                Component.M actualMode = context.getCurrentMode();
                NextMatchAction actor = new NextMatchAction(getExpression(), out, context);
                actor.setMode(actualMode);
                actor.setWatchManager(watchManager);
                return new Trigger(AnchorPattern.getInstance(), actor, context);
            }
        };
    }

}
