/*
 * Tests ApplyTemplatesAction, the feed that applies a mode's template rules to each item it is
 * given. Helpers build a mode with a stub built-in rule set, template rules whose bodies have been
 * through streamability analysis, and an action bound to a mode and an optional watch manager.
 * Grounded items are pushed directly into an opened action. Streamed nodes arrive by registering
 * the action as the feed of a trigger on the document node and sending XML through a watch
 * manager. The tests cover template versus built-in dispatch, parameter passing, shallow copies of
 * streamed nodes, and two failure cases.
 */
package com.welromex.ee.stream.watch;

import static com.welromex.ee.stream.StreamTests.literal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.StreamTests;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.trans.TemplateRuleEE;

import java.util.List;

import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.BuiltInRuleSet;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;

class ApplyTemplatesTest {

    /**
     * Shared by every action and watch manager in a test; its controller supplies their pipeline
     * configurations.
     */
    final XPathContextMajor context = StreamTests.context();

    /** Built-in rules that copy items and text, with the given action for documents and for elements. */
    static BuiltInRuleSet builtIns(int documentAction, int elementAction) {
        return new BuiltInRuleSet() {
            // Every parent node kind gets a one-entry array. Documents get documentAction and all
            // other kinds get elementAction, so each test picks the codes that drive the action
            // for its case.
            public int[] getActionForParentNodes(int nodeKind) {
                return new int[]{nodeKind == Type.DOCUMENT ? documentAction : elementAction};
            }

            public void process(Item item, ParameterSet params, ParameterSet tunnelParams, XPathContext context,
                                Location location) throws XPathException {
                // An item that reaches the built-in rule is appended unchanged; this is how the
                // string "s" ends up in the output.
                context.getReceiver().append(item);
            }
        };
    }

    /**
     * Streamability analysis runs with a striding context before the body is wrapped, so the body
     * already has a posture and sweep when the action inspects the rule. A zero-slot frame is
     * enough because no body uses local variables.
     */
    static TemplateRuleEE template(Expression body) {
        body.setRetainedStaticContext(StreamTests.RSC);
        Streamability.getStreamability(body, StreamTests.striding(), null);
        TemplateRuleEE rule = new TemplateRuleEE();
        rule.setBody(body);
        rule.setStackFrameMap(new SlotManager(0));
        return rule;
    }

    static NodeTestPattern element(String name) {
        // Uses the configuration's name pool so that the name test's fingerprint agrees with nodes
        // built under the same configuration.
        return new NodeTestPattern(new NameTest(Type.ELEMENT, "", name, StreamTests.CONFIG.getNamePool()));
    }

    ApplyTemplatesAction action(SimpleMode mode, DecomposingFeed out, WatchManager watchManager) {
        // The mode is wrapped as a component. Grounded tests pass a null watch manager because
        // they never stream.
        ApplyTemplatesAction action = new ApplyTemplatesAction(null, out, context);
        action.setMode(new Component.M(mode));
        action.setWatchManager(watchManager);
        return action;
    }

    void stream(String xml, SimpleMode mode, DecomposingFeed out) throws Exception {
        // Each run uses a fresh manager, and the action is bound to the same manager that carries
        // its trigger.
        WatchManager watchManager = new WatchManager(context.getController().makePipelineConfiguration(), context);
        // A pattern on the document node hands the whole streamed document to the action.
        watchManager.addWatch(new Trigger(new NodeTestPattern(NodeKindTest.DOCUMENT), action(mode, out, watchManager), context), false);
        StreamTests.send(xml, watchManager);
    }

    @Test
    void groundedItemsGetTheirTemplateOrTheBuiltInRule() throws Exception {
        // The action codes are the same for both kinds; only the b rule matters here.
        SimpleMode mode = new SimpleMode(builtIns(7, 7));
        mode.addRule(element("b"), template(literal("B!")));
        TinyBuilder builder = new TinyBuilder(context.getController().makePipelineConfiguration());
        // Builds a tree holding a single b element. Pushing its root yields "B!", so the b inside
        // reaches its template.
        builder.startElement(new FingerprintedQName("", "", "b"), Untyped.getInstance(), null, 0);
        builder.endElement();
        SequenceOutputter out = new SequenceOutputter(null);
        ApplyTemplatesAction action = action(mode, new DecomposingFeed(out), null);
        // The action is opened with a Terminator before any item is pushed and closed after the
        // last one, before the output is read.
        action.open(new Terminator());
        // No rule matches a string, so the stub built-in rule copies it.
        action.processItem(new StringValue("s"));
        action.processItem(builder.getCurrentRoot());
        action.close();
        assertEquals(List.of("s", "B!"), StreamTests.strings(out.getList()));
    }

    @Test
    void aTemplateForAnItemSeesTheParameters() throws Exception {
        StructuredQName p = new StructuredQName("", "", "p");
        SimpleMode mode = new SimpleMode(builtIns(7, 7));
        // This pattern matches every item, so the string "s" gets this template instead of the
        // built-in rule.
        mode.addRule(new Pattern() {
            public boolean matches(Item item, XPathContext c) {
                return true;
            }
        }, template(new Expression() {
            public ItemType getItemType() {
                return null;
            }

            public Item evaluateItem(XPathContext c) {
                // The cast depends on templates running in a major context, which carries both the
                // local and the tunnel parameters.
                XPathContextMajor m = (XPathContextMajor) c;
                // Reads p from both sets; the result "v v" shows both were passed through.
                return new StringValue(m.getLocalParameters().get(p) + " " + m.getTunnelParameters().get(p));
            }

            public Expression copy(RebindingMap rebindings) {
                return this;
            }
        }));
        ParameterSet params = new ParameterSet();
        params.put(p, new StringValue("v"));
        SequenceOutputter out = new SequenceOutputter(null);
        ApplyTemplatesAction action = action(mode, new DecomposingFeed(out), null);
        // One set serves as both actual and tunnel parameters; the body tells them apart only by
        // which getter it calls.
        action.setActualParams(params);
        action.setTunnelParams(params);
        action.open(new Terminator());
        action.processItem(new StringValue("s"));
        assertEquals(List.of("v v"), StreamTests.strings(out.getList()));
    }

    @Test
    void streamedNodesAreCopiedShallowlyAroundTheirTemplatesOutput() throws Exception {
        // With code 5, the expected result is a copy of a whose content is the text around b plus
        // b's template output, "x", "B!" and "z", with b's own text y absent.
        SimpleMode mode = new SimpleMode(builtIns(5, 5));
        mode.addRule(element("b"), template(literal("B!")));
        TinyBuilder builder = new TinyBuilder(context.getController().makePipelineConfiguration());
        stream("<a>x<b>y</b>z</a>", mode, new DecomposingFeed(new TreeReceiver(builder)));
        // The built result is a document whose first child is the copy of a.
        NodeInfo a = builder.getCurrentRoot().iterateAxis(AxisInfo.CHILD).next();
        assertEquals("a", a.getLocalPart());
        assertEquals("xB!z", a.getStringValue());
    }

    @Test
    void unmatchedNodesMayFailAndConsumingTemplatesNeedTheMissingInversion() throws Exception {
        // With element code 4 and no rules, the unmatched a raises XTDE0555, and the message gives
        // the node's path.
        XPathException e = assertThrows(XPathException.class,
                () -> stream("<a>x</a>", new SimpleMode(builtIns(7, 4)), new DecomposingFeed(new SequenceOutputter(null))));
        assertEquals("XTDE0555", e.getErrorCodeQName().getLocalPart());
        assertEquals("No user-defined template rule matches the node /a", e.getMessage());
        SimpleMode mode = new SimpleMode(builtIns(7, 7));
        Expression consuming = literal("C");
        mode.addRule(element("a"), template(consuming));
        // Overrides the analysed result with grounded and consuming. Applying this rule to a
        // streamed a then needs an inversion, and the test expects that step to fail with a
        // message naming the streaming compiler.
        Streamability.setPostureAndSweep(consuming, new PostureAndSweep(Posture.GROUNDED, Sweep.CONSUMING));
        e = assertThrows(XPathException.class, () -> stream("<a/>", mode, new DecomposingFeed(new SequenceOutputter(null))));
        assertTrue(e.getMessage().contains("the streaming compiler is not part of this project"));
    }
}
