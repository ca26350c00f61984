/*
 * Tests how a WatchManager hands a streamed document to its registered watches: an accumulator
 * watch that counts elements, and triggers whose patterns select nodes. Triggers read the
 * counter's pre-descent value for the node they receive, and tests read its post-descent value
 * once the document has been sent. An accumulator rule that fails on an element named fail stores
 * its error, which is raised when the post-descent value is read. The pre-descent value of a
 * still-open ancestor stays readable.
 */
package com.welromex.ee.stream.watch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welromex.ee.stream.StreamTests;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.TypedValueFeed;
import com.welromex.ee.stream.om.FleetingNode;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRule;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;

import org.junit.jupiter.api.Test;

class WatchManagerTest {

    final XPathContextMajor context = StreamTests.context();
    /**
     * One manager per test; each test registers its watches on it before sending the document.
     */
    final WatchManager watchManager = new WatchManager(context.getController().makePipelineConfiguration(), context);

    /** $value + 1, with $value in slot 0; an element named "fail" makes it fail. */
    static class Increment extends Expression {
        public ItemType getItemType() {
            return BuiltInAtomicType.INTEGER;
        }

        public Item evaluateItem(XPathContext context) throws XPathException {
            // Checked before slot 0 is read, so the fail element raises FOAR0001 without reading
            // the previous value.
            if (((FleetingNode) context.getContextItem()).getLocalPart().equals("fail")) {
                throw new XPathException("failed", "FOAR0001");
            }
            // Slot 0 holds the value before this element, so the first element, a, gives 0 + 1 =
            // 1.
            return new Int64Value(((Int64Value) context.evaluateLocalVariable(0).head()).longValue() + 1);
        }

        public Expression copy(RebindingMap rebindings) {
            return this;
        }
    }

    AccumulatorWatch elementCounter() throws XPathException {
        // Only this rule set gets the element rule; the accumulator's other mode is empty.
        SimpleMode rules = new SimpleMode(null);
        // One slot, for the $value the rule reads as slot 0.
        rules.addRule(new NodeTestPattern(NodeKindTest.ELEMENT), new AccumulatorRule(new Increment(), new SlotManager(1)));
        // The initial value is 0, so after n elements the value is n.
        AccumulatorWatch watch = new AccumulatorWatch(new Accumulator(Literal.makeLiteral(new Int64Value(0)),
                new SlotManager(0), rules, new SimpleMode(null), null));
        watch.setWatchManager(watchManager);
        watchManager.addWatch(watch, false);
        return watch;
    }

    @Test
    void theStreamReachesTheAccumulatorAndTheTriggersWhoseSelectionMatches() throws Exception {
        AccumulatorWatch counter = elementCounter();
        List<String> seen = new ArrayList<>();
        watchManager.addWatch(new Trigger(new NodeTestPattern(NodeKindTest.ELEMENT), new ItemFeed(null, context) {
            public void processItem(Item item) throws XPathException {
                // Records each element's name with the count on reaching it. a, b, c and d are the
                // first to fourth elements, hence "a1" to "d4".
                seen.add(((FleetingNode) item).getLocalPart() + counter.getPreDescentValue((FleetingNode) item).head());
            }
        }, context), false);
        SequenceOutputter out = new SequenceOutputter(null);
        // This trigger selects only c and takes its typed value, which gives "tuv", the text of c
        // and its descendant d together, as untypedAtomic.
        watchManager.addWatch(new Trigger(new NodeTestPattern(new NameTest(Type.ELEMENT, "", "c", StreamTests.CONFIG.getNamePool())),
                new TypedValueFeed(new DecomposingFeed(out), context), context), false);
        // The attribute x is not an element, so it is not counted.
        StreamTests.send("<a x='1'><b/><c>t<d>u</d>v</c></a>", watchManager);
        assertEquals(List.of("a1", "b2", "c3", "d4"), seen);
        // After the whole document has been sent, the value is 4, one per element.
        assertEquals("4", counter.getPostDescentValue().head().getStringValue());
        assertEquals(List.of("tuv"), StreamTests.strings(out.getList()));
        assertEquals(BuiltInAtomicType.UNTYPED_ATOMIC, ((AtomicValue) out.getList().get(0)).getPrimitiveType());
    }

    @Test
    void anAccumulatorThatFailsKeepsItsErrorUntilItIsRead() throws Exception {
        AccumulatorWatch counter = elementCounter();
        // fail is the second element, and the rule throws there.
        StreamTests.send("<a><fail/><b/></a>", watchManager);
        // The stored error is raised by the read with its original code.
        XPathException e = assertThrows(XPathException.class, counter::getPostDescentValue);
        assertEquals("FOAR0001", e.getErrorCodeQName().getLocalPart());
    }

    @Test
    void anOpenAncestorKeepsItsValueAfterALaterFailure() throws Exception {
        AccumulatorWatch counter = elementCounter();
        List<String> seen = new ArrayList<>();
        watchManager.addWatch(new Trigger(new NodeTestPattern(new NameTest(Type.ELEMENT, "", "b", StreamTests.CONFIG.getNamePool())),
                new ItemFeed(null, context) {
                    public void processItem(Item item) throws XPathException {
                        // When b is reached, fail has already failed, yet its parent a still
                        // reports its pre-descent value of 1.
                        seen.add(counter.getPreDescentValue((FleetingNode) ((FleetingNode) item).getParent()).head().getStringValue());
                    }
                }, context), false);
        StreamTests.send("<a><fail/><b/></a>", watchManager);
        assertEquals(List.of("1"), seen);
    }
}
