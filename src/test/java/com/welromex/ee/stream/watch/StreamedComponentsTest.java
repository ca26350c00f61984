/*
 * Tests the streaming adjuncts of several instructions and the preparation of a streamable user
 * function. The adjunct helper analyses an expression with a striding context and then makes its
 * adjunct, from which a watch maker or feed maker is taken. Each maker is called with null, an
 * output feed over the shared SequenceOutputter, and the shared context. The resulting triggers
 * are driven by hand: opened with a Terminator, optionally given start and end events for a
 * selected node, and then closed.
 */
package com.welromex.ee.stream.watch;

import static com.welromex.ee.stream.StreamTests.CONFIG;
import static com.welromex.ee.stream.StreamTests.literal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.ee.stream.StreamTests;
import com.welromex.ee.stream.StreamableUserFunction;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.om.FleetingDocumentNode;
import com.welromex.ee.stream.om.FleetingElementNode;

import java.util.List;

import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Fork;
import net.sf.saxon.expr.instruct.NextIteration;
import net.sf.saxon.expr.instruct.NextMatch;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.TraceExpression;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;

import org.junit.jupiter.api.Test;

class StreamedComponentsTest {

    final XPathContextMajor context = StreamTests.context();
    final SequenceOutputter out = new SequenceOutputter(null);

    /**
     * Analysis must come before makeStreamingAdjunct. The posture and sweep it records are what
     * later reads, such as getPostureAndSweepIfKnown, report.
     */
    static StreamingAdjunct adjunct(Expression exp) {
        exp.setRetainedStaticContext(StreamTests.RSC);
        Streamability.getStreamability(exp, StreamTests.striding(), null);
        return StreamingAdjunct.makeStreamingAdjunct(CONFIG, exp);
    }

    @Test
    void aStreamableFunctionIsAnalysedAndThenNeedsTheMissingInversion() throws XPathException {
        StreamableUserFunction function = new StreamableUserFunction();
        Expression body = literal("x");
        body.setRetainedStaticContext(StreamTests.RSC);
        function.setBody(body);
        function.setStackFrameMap(new SlotManager(0));
        // A literal body with no declared streamability prepares without an inversion, so
        // getInversion stays null.
        function.prepareForStreaming();
        assertNull(function.getInversion());
        // Declaring the function absorbing makes preparation look for an inversion; the test
        // expects that to fail with a message naming the streaming compiler.
        function.setDeclaredStreamability(FunctionStreamability.ABSORBING);
        XPathException e = assertThrows(XPathException.class, function::prepareForStreaming);
        assertTrue(e.getMessage().contains("the streaming compiler is not part of this project"));
        // A trace expression whose copy returns itself; makeInversion rejects this body with code
        // SXST0065.
        function.setBody(new TraceExpression() {
            public Expression copy(RebindingMap rebindings) {
                return this;
            }
        });
        assertEquals("SXST0065", assertThrows(XPathException.class, function::makeInversion).getErrorCodeQName().getLocalPart());
    }

    @Test
    void aForkDeliversItsBranchesInOrderUnlessABranchConsumes() throws XPathException {
        // The two branches are literals, so no streamed input is needed. Opening and closing the
        // trigger delivers "a" and then "b" and "c", in branch order.
        Trigger fork = adjunct(new Fork(literal("a"), literal("b", "c"))).getWatchMaker(false).makeWatch(null, new DecomposingFeed(out), context);
        fork.open(new Terminator());
        fork.close();
        assertEquals(List.of("a", "b", "c"), StreamTests.strings(out.getList()));
        // data(.) consumes the context node, so merely asking for this fork's watch maker fails.
        StreamingAdjunct consuming = adjunct(new Fork(StreamTests.call("data", new ContextItemExpression())));
        assertTrue(assertThrows(XPathException.class, () -> consuming.getWatchMaker(false)).getMessage().contains("streaming compiler"));
    }

    @Test
    void nextMatchAppliesTheRuleAfterTheCurrentOne() throws XPathException {
        SimpleMode mode = new SimpleMode(ApplyTemplatesTest.builtIns(7, 7));
        // Two rules with the same pattern and default rank. The assertion shows that next-match,
        // run with getRule's choice as the current rule, applies the rule whose body is "second".
        mode.addRule(ApplyTemplatesTest.element("b"), ApplyTemplatesTest.template(literal("first")));
        mode.addRule(ApplyTemplatesTest.element("b"), ApplyTemplatesTest.template(literal("second")));
        // A fleeting b under a document numbered 1 serves as the selected node.
        FleetingDocumentNode doc = new FleetingDocumentNode(1);
        FleetingElementNode b = new FleetingElementNode(new AttributeCollection(CONFIG));
        b.setParent(doc);
        b.setNodeName(new FingerprintedQName("", "", "b"));
        Rule current = mode.getRule(b, context);
        // Next-match reads the current mode and the current template rule from the context, so
        // both must be set before the trigger runs.
        context.setCurrentMode(new Component.M(mode));
        context.setCurrentTemplateRule(current);
        StreamingAdjunct nextMatch = adjunct(new NextMatch());
        // Next-match analyses as grounded and consuming.
        assertEquals("GROUNDED CONSUMING", Streamability.getPostureAndSweepIfKnown(nextMatch.getExpression()).toString());
        Trigger trigger = nextMatch.getWatchMaker(false).makeWatch(null, new DecomposingFeed(out), context);
        trigger.open(new Terminator());
        // The same node is passed as both arguments. The rule's output is asserted only after the
        // node has ended and the trigger has closed.
        trigger.startSelectedParentNode(b, b);
        trigger.endSelectedParentNode(b);
        trigger.close();
        assertEquals(List.of("second"), StreamTests.strings(out.getList()));
    }

    @Test
    void nextIterationBindsTheStreamedValueOfItsParameter() throws Exception {
        // Binds the context item to slot 3, the slot read back after the push.
        WithParam total = new WithParam(new StructuredQName("", "", "total"), new ContextItemExpression(), 3);
        StreamingAdjunct nextIteration = adjunct(new NextIteration(total));
        // Pushes "a" and "b" through the item feed made by feed maker 0. Afterwards slot 3 holds
        // both items, in order.
        StreamTests.push(o -> nextIteration.getFeedMaker(0).makeItemFeed(null, o, context), "a", "b");
        assertEquals(List.of("a", "b"), StreamTests.strings(context.evaluateLocalVariable(3).iterate()));
    }
}
