/*
 * Checks the item feeds and watches that streaming adjuncts make, covering positional filters,
 * functions over a whole sequence, trace, map merging, for, choose, copy, conditional content,
 * grouping, result documents and the string values of streamed nodes. Most tests analyse an
 * expression, ask its adjunct for the feed of operand 0 over a DecomposingFeed, push items through
 * it with StreamTests.push and compare the results as strings. Tests that need nodes build
 * fleeting elements or tiny trees by hand. Some first set the controller's trace destination or
 * output resolver, or the context's current iterator, on the shared context.
 */
package com.welromex.ee.stream.adjunct;

import static com.welromex.ee.stream.StreamTests.CONFIG;
import static com.welromex.ee.stream.StreamTests.call;
import static com.welromex.ee.stream.StreamTests.literal;
import static com.welromex.ee.stream.StreamTests.push;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.StreamTests;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.StringValueFeed;
import com.welromex.ee.stream.om.FleetingDocumentNode;
import com.welromex.ee.stream.om.FleetingElementNode;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.ConditionalBlock;
import net.sf.saxon.expr.instruct.Copy;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.instruct.OnEmptyExpr;
import net.sf.saxon.expr.instruct.OnNonEmptyExpr;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.lib.OutputURIResolver;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;

class ItemFeedsTest {

    final XPathContextMajor context = StreamTests.context();

    /**
     * Analysis runs before the adjunct is made, so the expression and its operands carry a posture
     * and sweep. The reasons list is null because no test here reads it.
     */
    StreamingAdjunct adjunct(Expression exp) {
        exp.setRetainedStaticContext(StreamTests.RSC);
        Streamability.getStreamability(exp, StreamTests.striding(), null);
        return StreamingAdjunct.makeStreamingAdjunct(CONFIG, exp);
    }

    List<String> feed(Expression exp, Object... items) throws Exception {
        // Uses the feed for operand 0, so the pushed items stand for the value of the first
        // operand. In subsequence(., 2, 2), for example, they are the sequence being cut.
        return push(out -> adjunct(exp).getFeedMaker(0).makeItemFeed(null, out, context), items);
    }

    static Expression dot() {
        return new ContextItemExpression();
    }

    static Expression consuming(Expression exp) {
        // Sets the posture and sweep directly rather than through analysis, so the marked part is
        // treated as grounded and consuming.
        Streamability.setPostureAndSweep(exp, new PostureAndSweep(Posture.GROUNDED, Sweep.CONSUMING));
        return exp;
    }

    static String code(XPathException e) {
        return e.getErrorCodeQName().getLocalPart();
    }

    @Test
    void filtersPassTheItemsAtTheirPositions() throws Exception {
        // subsequence(., 2, 2) keeps positions 2 and 3, giving b and c. With no length it keeps
        // positions from 3 on, giving c and d. A length of Integer.MAX_VALUE would overflow an int
        // if added to the start of 2, yet the result must still be b and c.
        assertEquals(List.of("b", "c"), feed(call("subsequence", dot(), literal(2), literal(2)), "a", "b", "c", "d"));
        assertEquals(List.of("c", "d"), feed(call("subsequence", dot(), literal(3)), "a", "b", "c", "d"));
        assertEquals(List.of("b", "c"), feed(call("subsequence", dot(), literal(2), literal(Integer.MAX_VALUE)), "a", "b", "c"));
        // remove(., 2) drops the item at position 2, giving a and c.
        assertEquals(List.of("a", "c"), feed(call("remove", dot(), literal(2)), "a", "b", "c"));
        // The tail expression built with 3 keeps items from position 3 on, giving c and d.
        assertEquals(List.of("c", "d"), feed(new TailExpression(dot(), 3), "a", "b", "c", "d"));
        FleetingDocumentNode doc = new FleetingDocumentNode(1);
        FleetingNode a = element(doc, "a");
        // b is a child of a, so outermost keeps a and c and drops b. The output list is compared
        // against the same node objects.
        List<NodeInfo> nodes = List.of(a, element(a, "b"), element(doc, "c"));
        SequenceOutputter out = new SequenceOutputter(null);
        Feed outermost = adjunct(call("outermost", dot())).getFeedMaker(0).makeItemFeed(null, new DecomposingFeed(out), context);
        for (NodeInfo n : nodes) {
            outermost.processItem(n);
        }
        assertEquals(List.of(nodes.get(0), nodes.get(2)), out.getList());
    }

    static FleetingElementNode element(FleetingNode parent, String name) {
        FleetingElementNode e = new FleetingElementNode(new AttributeCollection(CONFIG));
        e.setParent(parent);
        e.setNodeName(new FingerprintedQName("", "", name));
        e.setTypeAnnotation(Untyped.getInstance());
        return e;
    }

    @Test
    void functionsOfTheWholeSequenceGiveOneResult() throws Exception {
        // Code points 72 and 105 join to "Hi". Code point 0 is not a valid XML character, so it
        // raises FOCH0001.
        assertEquals(List.of("Hi"), feed(call("codepoints-to-string", dot()), 72, 105));
        assertEquals("FOCH0001", code(assertThrows(XPathException.class, () -> feed(call("codepoints-to-string", dot()), 72, 0))));
        // index-of gives the positions where "a" occurs: 1 and 3.
        assertEquals(List.of("1", "3"), feed(call("index-of", dot(), literal("a")), "a", "b", "a"));
        // not() of no items is true. One string has the effective boolean value true, so not gives
        // false. Two strings have no effective boolean value, which raises FORG0006.
        assertEquals(List.of("true"), feed(call("not", dot())));
        assertEquals(List.of("false"), feed(call("not", dot()), "x"));
        assertEquals("FORG0006", code(assertThrows(XPathException.class, () -> feed(call("not", dot()), "x", "y"))));
        // The comparison becomes true as soon as any pushed item equals "b", and one result is
        // given for the whole input.
        assertEquals(List.of("true"), feed(new GeneralComparison(dot(), Token.EQUALS, literal("b")), "a", "b", "b"));
        Expression greater = new GeneralComparison(literal(1, 2), Token.GT, dot());
        // Feed 1 is the right operand, so 2 and 3 stand for the . in (1, 2) > . here. The pairs
        // 1>2, 1>3, 2>2 and 2>3 are all false, so the result is false.
        assertEquals(List.of("false"), push(out -> adjunct(greater).getFeedMaker(1).makeItemFeed(null, out, context), 2, 3));
    }

    @Test
    void traceReportsEachItemAndPassesItOn() throws Exception {
        List<String> messages = new ArrayList<>();
        context.getController().setTraceFunctionDestination(new net.sf.saxon.lib.Logger() {
            public void info(String message) {
                // Removes the numbered "trace N: " prefix so the expected messages do not depend
                // on that number.
                messages.add(message.replaceFirst("trace [0-9]+: ", ""));
            }
        });
        assertEquals(List.of("a", "b"), feed(call("trace", dot(), literal("L")), "a", "b"));
        // The trace feed reports open, each item and close under its label, and still passes every
        // item downstream.
        assertEquals(List.of("L: open", "L: item: a", "L: item: b", "L: close"), messages);
    }

    @Test
    void mapsAreMergedAndDuplicateKeysRejected() throws Exception {
        // Two single-entry maps with different keys, so merging them has no clash.
        HashTrieMap a = new HashTrieMap().addEntry(new StringValue("a"), new Int64Value(1));
        HashTrieMap b = new HashTrieMap().addEntry(new StringValue("b"), new Int64Value(2));
        Expression newMap = call("new-map", dot());
        SequenceOutputter out = new SequenceOutputter(null);
        Feed feed = adjunct(newMap).getFeedMaker(0).makeItemFeed(null, new DecomposingFeed(out), context);
        feed.open(new Terminator());
        feed.processItem(a);
        feed.processItem(b);
        feed.close();
        // The merged map holds both entries. The same feed is then opened again: pushing map a
        // twice raises duplicate key XTDE3365, and pushing a string that is not a map raises
        // XPTY0004.
        assertEquals(List.of("map{a:1, b:2}"), StreamTests.strings(out.getList()));
        feed.open(new Terminator());
        feed.processItem(a);
        assertEquals("XTDE3365", code(assertThrows(XPathException.class, () -> feed.processItem(a))));
        assertEquals("XPTY0004", code(assertThrows(XPathException.class, () -> feed.processItem(new StringValue("a")))));
    }

    @Test
    void aForExpressionEvaluatesItsActionForEachItem() throws Exception {
        ForExpression forEx = new ForExpression(new StructuredQName("", "", "x"), 0, literal());
        // The expression is for $x in () return $x. The pushed a and b take the place of the empty
        // binding sequence, and the action returns each of them.
        forEx.setAction(new LocalVariableReference(forEx));
        assertEquals(List.of("a", "b"), feed(forEx, "a", "b"));
    }

    @Test
    void chooseEvaluatesTheFirstTrueBranchAndStopsAtAConsumingCondition() throws Exception {
        Choose choose = new Choose(new Expression[]{literal(false), literal(true)}, new Expression[]{literal("A"), literal("B")});
        SequenceOutputter out = new SequenceOutputter(null);
        // No condition or branch reads the stream, so a watch is made rather than a feed. Closing
        // the trigger alone evaluates the choice: the first condition is false and the second
        // true, so B is written.
        Trigger trigger = adjunct(choose).getWatchMaker(false).makeWatch(null, new DecomposingFeed(out), context);
        trigger.close();
        assertEquals(List.of("B"), StreamTests.strings(out.getList()));
        // The only condition is marked consuming, and pushing an item through this choice must
        // raise an XPathException whose message contains a fixed fragment.
        Choose streamed = new Choose(new Expression[]{consuming(call("exists", dot()))}, new Expression[]{literal("A")});
        XPathException e = assertThrows(XPathException.class, () -> feed(streamed, "x"));
        assertTrue(e.getMessage().contains("the streaming compiler is not part of this project"));
    }

    @Test
    void copyWritesTheStreamedNodeAroundItsContent() throws Exception {
        FleetingDocumentNode doc = new FleetingDocumentNode(1);
        doc.setConfiguration(CONFIG);
        doc.setSystemId("");
        // The current item is element a in a fleeting document that has a configuration and system
        // id. The copy feed writes that element around the pushed content into a tiny tree, so the
        // root is a and its string value is t.
        context.setCurrentIterator(new ManualIterator(element(doc, "a")));
        TinyBuilder builder = new TinyBuilder(context.getController().makePipelineConfiguration());
        Feed copy = adjunct(new Copy(consuming(dot()), ParseOptions.STRIP)).getFeedMaker(0)
                .makeItemFeed(null, new DecomposingFeed(new TreeReceiver(builder)), context);
        copy.open(new Terminator());
        copy.processItem(new StringValue("t"));
        copy.close();
        assertEquals("a", builder.getCurrentRoot().getLocalPart());
        assertEquals("t", builder.getCurrentRoot().getStringValue());
    }

    @Test
    void conditionalContentDependsOnWhetherTheStreamedPartIsEmpty() throws Exception {
        // The on-non-empty header appears only when the streamed part gives content, so pushing x
        // gives hdr and x. With no items, only the on-empty none is written.
        ConditionalBlock block = new ConditionalBlock(new OnNonEmptyExpr(literal("hdr")), consuming(dot()),
                new OnEmptyExpr(literal("none")));
        assertEquals(List.of("hdr", "x"), feed(block, "x"));
        assertEquals(List.of("none"), feed(block));
        // A plain trailing child is always written, giving hdr, x and end.
        ConditionalBlock trailing = new ConditionalBlock(new OnNonEmptyExpr(literal("hdr")), consuming(dot()), literal("end"));
        assertEquals(List.of("hdr", "x", "end"), feed(trailing, "x"));
        // Here the streamed part is the on-non-empty child itself. Because end is non-empty, x is
        // written before it.
        assertEquals(List.of("x", "end"), streamedChild(new ConditionalBlock(new OnNonEmptyExpr(consuming(dot())), literal("end")), 0));
        // A zero-length string counts as empty content, so the on-non-empty x is dropped and only
        // the empty string remains.
        assertEquals(List.of(""), streamedChild(new ConditionalBlock(new OnNonEmptyExpr(consuming(dot())), literal("")), 0));
        // Before an on-empty child, a zero-length string still counts as empty, so x is written
        // after it. With h as the content before it, x is dropped and only h remains.
        assertEquals(List.of("", "x"), streamedChild(new ConditionalBlock(literal(""), new OnEmptyExpr(consuming(dot()))), 1));
        assertEquals(List.of("h"), streamedChild(new ConditionalBlock(literal("h"), new OnEmptyExpr(consuming(dot()))), 1));
    }

    /** Pushes "x" through the feed of a streamed on-empty or on-non-empty child into the feed of its block. */
    List<String> streamedChild(ConditionalBlock block, int child) throws Exception {
        // child chooses which child of the block gets the pushed x. That child's feed writes into
        // the block's feed for operand 0, which writes to the collected output.
        return push(out -> adjunct(block.getChildExpression(child)).getFeedMaker(0).makeItemFeed(null,
                adjunct(block).getFeedMaker(0).makeItemFeed(null, out, context), context), "x");
    }

    /** current-group() joined to a string, as the action of xsl:for-each-group. */
    static class JoinGroup extends Expression {
        public ItemType getItemType() {
            return null;
        }

        public Item evaluateItem(XPathContext context) throws XPathException {
            StringBuilder sb = new StringBuilder();
            // The cast needs the grouping code to pass an XPathContextMajor that has a current
            // group iterator set.
            SequenceIterator group = ((XPathContextMajor) context).getCurrentGroupIterator().iterateCurrentGroup();
            for (Item item; (item = group.next()) != null; ) {
                sb.append(item.getStringValue());
            }
            return new StringValue(sb.toString());
        }

        public Expression copy(RebindingMap rebindings) {
            // Returns itself because it has no operands or state to copy.
            return this;
        }
    }

    @Test
    void groundedGroupsAreDeliveredToTheAction() throws Exception {
        // With 1 only neighbouring equal keys join, so a, a, b, a gives aa, b and a. With 0, equal
        // keys join wherever they occur, giving aaa and b.
        assertEquals(List.of("aa", "b", "a"), feed(new ForEachGroup(literal(), new JoinGroup(), 1, dot(), false), "a", "a", "b", "a"));
        assertEquals(List.of("aaa", "b"), feed(new ForEachGroup(literal(), new JoinGroup(), 0, dot(), false), "a", "a", "b", "a"));
        Pattern heading = new Pattern() {
            public boolean matches(Item item, XPathContext context) {
                return item.getStringValue().startsWith("h");
            }
        };
        // With 2 each group starts at an item matching the pattern, giving h1a and h2b. With 3
        // each group ends at one, giving h1, ah2 and b.
        assertEquals(List.of("h1a", "h2b"), feed(new ForEachGroup(literal(), new JoinGroup(), 2, heading, false), "h1", "a", "h2", "b"));
        assertEquals(List.of("h1", "ah2", "b"), feed(new ForEachGroup(literal(), new JoinGroup(), 3, heading, false), "h1", "a", "h2", "b"));
        // Here the select is the streamed . rather than a literal, and the feed must raise an
        // XPathException whose message contains the fixed fragment.
        XPathException e = assertThrows(XPathException.class, () -> feed(new ForEachGroup(dot(), new JoinGroup(), 1, dot(), false), "a"));
        assertTrue(e.getMessage().contains("the streaming compiler is not part of this project"));
    }

    @Test
    void aResultDocumentIsWrittenToWhereTheResolverSays() throws Exception {
        StringWriter written = new StringWriter();
        // The resolver sends every href to the same StringWriter and does nothing on close, so the
        // test can read everything written.
        context.getController().setOutputURIResolver(new OutputURIResolver() {
            public OutputURIResolver newInstance() {
                return this;
            }

            public Result resolve(String href, String base) {
                return new StreamResult(written);
            }

            public void close(Result result) {
            }
        });
        TinyBuilder builder = new TinyBuilder(context.getController().makePipelineConfiguration());
        builder.startElement(new FingerprintedQName("", "", "p"), Untyped.getInstance(), null, 0);
        builder.characters("x<y", null, 0);
        builder.endElement();
        // With empty output properties the result still starts with an XML declaration. The < in
        // the text is escaped, and the string z follows the element directly with no separator.
        Feed feed = adjunct(new ResultDocument(literal("out.xml"), consuming(dot()), "", new Properties())).getFeedMaker(0)
                .makeItemFeed(null, new DecomposingFeed(new SequenceOutputter(null)), context);
        feed.open(new Terminator());
        feed.processItem(builder.getCurrentRoot());
        feed.processItem(new StringValue("z"));
        feed.close();
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><p>x&lt;y</p>z", written.toString());
    }

    @Test
    void stringValuesOfStreamedNodesKeepTheOrderOfTheirInputs() throws Exception {
        FleetingDocumentNode doc = new FleetingDocumentNode(1);
        FleetingElementNode outer = element(doc, "outer");
        SequenceOutputter out = new SequenceOutputter(null);
        // Atomic items and the text of selected nodes come out in the order they arrive: a, x, t,
        // y. The inner element's y stays a separate entry and is not joined into the outer
        // element's x.
        StringValueFeed feed = new StringValueFeed(new DecomposingFeed(out), context);
        feed.processItem(new StringValue("a"));
        feed.startSelectedParentNode(outer, null).characters("x", null, 0);
        feed.processItem(new StringValue("t"));
        feed.startSelectedParentNode(element(outer, "inner"), null).characters("y", null, 0);
        feed.endSelectedParentNode(null);
        feed.endSelectedParentNode(null);
        assertEquals(List.of("a", "x", "t", "y"), StreamTests.strings(out.getList()));
    }
}
