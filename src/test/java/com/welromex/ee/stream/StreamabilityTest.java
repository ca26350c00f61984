/*
 * Checks the streamability analysis: the posture and sweep it gives each expression, the reasons
 * it records when an expression cannot stream, and which adjunct class each expression gets. It
 * also checks rewrites of quantified and for expressions and of selections into streaming
 * patterns. Each expression is given the shared retained static context and then analysed with a
 * striding context item. Reasons build up across the calls within one test, so each test's
 * expected list follows its call order.
 */
package com.welromex.ee.stream;

import static com.welromex.ee.stream.StreamTests.CONFIG;
import static com.welromex.ee.stream.StreamTests.call;
import static com.welromex.ee.stream.StreamTests.literal;
import static com.welromex.ee.stream.StreamTests.striding;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welromex.ee.stream.adjunct.ContextItemExprAdjunct;
import com.welromex.ee.stream.adjunct.NotFnStreamer;
import com.welromex.ee.stream.adjunct.StreamingAdjunct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.ConditionalBlock;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.instruct.Fork;
import net.sf.saxon.expr.instruct.OnNonEmptyExpr;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.functions.IntegratedFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.NodeSetPattern;
import net.sf.saxon.pattern.Pattern;

import org.junit.jupiter.api.Test;

class StreamabilityTest {

    /**
     * Streamability appends to this list. Only expressions that fail to stream add an entry, so a
     * test that compares the whole list also shows that its streamable cases added nothing.
     */
    final List<String> reasons = new ArrayList<>();

    String streamability(Expression exp) {
        exp.setRetainedStaticContext(StreamTests.RSC);
        // The result's toString joins posture and sweep with a space, for example "GROUNDED
        // CONSUMING". Setting RSC first is what gives calls built by StreamTests a static context
        // to analyse against.
        return Streamability.getStreamability(exp, striding(), reasons).toString();
    }

    static Expression dot() {
        return new ContextItemExpression();
    }

    @Test
    void generalRulesClassifyOperandsAndGiveReasons() {
        // The context item alone stays striding and reads nothing. data(.) consumes the stream and
        // grounds its result. data of a literal does neither.
        assertEquals("STRIDING MOTIONLESS", streamability(dot()));
        assertEquals("GROUNDED CONSUMING", streamability(call("data", dot())));
        assertEquals("GROUNDED MOTIONLESS", streamability(call("data", literal("a"))));
        // concat with two consuming operands would need to read the stream twice, so it comes out
        // ROAMING FREE_RANGING, and one reason names both operands.
        assertEquals("ROAMING FREE_RANGING", streamability(call("concat", call("data", dot()), call("data", dot()))));
        assertEquals(List.of("There is more than one consuming operand: {data(.)} and {data(.)}, both on line -1"), reasons);
        // The context item and not() get dedicated adjunct classes, while exists() gets the base
        // StreamingAdjunct itself. The exact class is compared so that a subclass would not pass.
        assertInstanceOf(ContextItemExprAdjunct.class, StreamingAdjunct.makeStreamingAdjunct(CONFIG, dot()));
        assertInstanceOf(NotFnStreamer.class, StreamingAdjunct.makeStreamingAdjunct(CONFIG, call("not", dot())));
        assertEquals(StreamingAdjunct.class, StreamingAdjunct.makeStreamingAdjunct(CONFIG, call("exists", dot())).getClass());
        // An extension function call whose getStreamingImplementation returns null is treated like
        // data(.): its consuming argument makes the call grounded and consuming.
        assertEquals("GROUNDED CONSUMING", streamability(new IntegratedFunctionCall(new StructuredQName("", "", "f"),
                new ExtensionFunctionCall() {
                    public Object getStreamingImplementation() {
                        return null;
                    }
                }, null, dot())));
    }

    @Test
    void choiceBranchesMayEachConsumeButNotAfterAConsumingCondition() {
        // Only one branch of a choice runs, so each branch may consume. In the second choice, a
        // striding . beside a consuming branch gives STRIDING CONSUMING.
        Choose choose = new Choose(new Expression[]{literal(true), literal(false)},
                new Expression[]{call("data", dot()), call("string", dot())});
        assertEquals("GROUNDED CONSUMING", streamability(choose));
        assertEquals("STRIDING CONSUMING", streamability(new Choose(new Expression[]{literal(true), literal(false)},
                new Expression[]{dot(), call("data", dot())})));
        // The second condition consumes, and so does the branch before it, so the stream could be
        // read twice. The result is free-ranging, and the reason is the first entry in the list.
        Choose late = new Choose(new Expression[]{literal(true), call("exists", call("data", dot()))},
                new Expression[]{call("data", dot()), literal("x")});
        assertEquals("ROAMING FREE_RANGING", streamability(late));
        assertEquals("There is a consuming operand in a test condition (line -1), and another in a previous conditional branch",
                reasons.get(0));
    }

    @Test
    void adjunctsApplyTheirOwnRules() {
        // A fork with one consuming branch is grounded and consuming. A striding . beside a
        // motionless literal stays striding and motionless. Two striding branches would both
        // return streamed nodes, which records the first reason.
        assertEquals("GROUNDED CONSUMING", streamability(new Fork(call("data", dot()), literal("a"))));
        assertEquals("STRIDING MOTIONLESS", streamability(new Fork(dot(), literal("a"))));
        assertEquals("ROAMING FREE_RANGING", streamability(new Fork(dot(), dot())));
        // The map is built from entries, and one entry's value consumes the stream, so the whole
        // map constructor is grounded and consuming.
        Expression map = call("new-map", new Block(call("map:entry", literal("a"), call("data", dot())), call("map:entry", literal("b"), literal(1))));
        assertEquals("GROUNDED CONSUMING", streamability(map));
        assertEquals("GROUNDED CONSUMING", streamability(new ConditionalBlock(new OnNonEmptyExpr(literal("h")), call("data", dot()))));
        assertEquals("GROUNDED CONSUMING", streamability(new ForEach(dot(), call("data", dot()))));
        assertEquals("STRIDING MOTIONLESS", streamability(new ForEach(dot(), dot())));
        // The expected reason shows that 0 in this constructor stands for group-by, which is
        // refused outside xsl:fork. With 1 the same grouping is grounded and motionless.
        assertEquals("ROAMING FREE_RANGING", streamability(new ForEachGroup(dot(), literal("g"), 0, literal(1), false)));
        assertEquals("GROUNDED MOTIONLESS", streamability(new ForEachGroup(dot(), literal("g"), 1, literal(1), false)));
        // A stream instruction given a document name does not move the context stream, so it is
        // grounded and motionless.
        assertEquals("GROUNDED MOTIONLESS", streamability(new StreamInstr(literal("doc.xml"))));
        ForExpression forEx = new ForExpression(new StructuredQName("", "", "x"), 0, dot());
        forEx.setAction(new LocalVariableReference(forEx));
        // The for expression binds $x to the streamed . and returns $x, so the variable delivers
        // streamed nodes. This records the third reason.
        assertEquals("ROAMING FREE_RANGING", streamability(forEx));
        assertEquals(List.of("At most one branch of the xsl:fork may return streamed nodes",
                "The xsl:for-each-group instruction has an @group-by attribute and is not within xsl:fork",
                "The expression bound to the variable $x is capable of delivering streamed nodes (line -1)"), reasons);
    }

    @Test
    void quantifiedAndForExpressionsAreRewrittenWithTheVariableAsTheContextItem() throws Exception {
        // some $v in (1, 2) satisfies $v = 2 becomes exists((1, 2)[boolean(. = 2)]). The reference
        // to $v is replaced by the context item inside the filter, and the condition is wrapped in
        // boolean().
        QuantifiedExpression some = new QuantifiedExpression(Token.SOME, new StructuredQName("", "", "v"), 0, literal(1, 2));
        some.setAction(new GeneralComparison(new LocalVariableReference(some), Token.EQUALS, literal(2)));
        SystemFunctionCall exists = (SystemFunctionCall) Streamability.rewriteQuantifiedExpressionAsFilterExpression(some);
        assertEquals("exists(filter)", exists.toShortString());
        SystemFunctionCall test = (SystemFunctionCall) ((FilterExpression) exists.getArg(0)).getFilter();
        assertEquals("boolean", test.getExpressionName());
        assertInstanceOf(ContextItemExpression.class, ((GeneralComparison) test.getArg(0)).getLhsExpression());

        QuantifiedExpression every = new QuantifiedExpression(Token.EVERY, new StructuredQName("", "", "v"), 0, literal(1, 2));
        every.setAction(new FilterExpression(literal(2), new GeneralComparison(dot(), Token.EQUALS, new LocalVariableReference(every))));
        // This action uses $v only inside a predicate, where . already means the predicate's own
        // item. For this input the rewrite returns null.
        assertNull(Streamability.rewriteQuantifiedExpressionAsFilterExpression(every));

        ForExpression forEx = new ForExpression(new StructuredQName("", "", "x"), 0, literal("a", "b"));
        forEx.setAction(new Atomizer(new LocalVariableReference(forEx)));
        // for $x in ("a", "b") return data($x) becomes a ForEach whose action atomizes . instead
        // of $x. Evaluating it still gives a and b.
        ForEach mapping = (ForEach) Streamability.rewriteForExpressionAsMappingExpression(forEx);
        assertInstanceOf(ContextItemExpression.class, ((Atomizer) mapping.getAction()).getBaseExpression());
        assertEquals(List.of("a", "b"), StreamTests.evaluate(mapping));
    }

    @Test
    void selectionsBecomeStreamingPatterns() {
        ForExpression binding = new ForExpression(new StructuredQName("", "", "n"), 0, literal());
        // A variable reference becomes a NodeSetPattern printed as $n, and . becomes the anchor
        // pattern. An empty Block and a literal give null, but only the Block records a reason;
        // the literal fails silently.
        Pattern variable = StreamingPatternMaker.makeStreamingPattern(new LocalVariableReference(binding), CONFIG, reasons);
        assertInstanceOf(NodeSetPattern.class, variable);
        assertEquals("$n", variable.toShortString());
        assertEquals(AnchorPattern.getInstance(), StreamingPatternMaker.makeStreamingPattern(dot(), CONFIG, reasons));
        assertNull(StreamingPatternMaker.makeStreamingPattern(new Block(), CONFIG, reasons));
        assertNull(StreamingPatternMaker.makeStreamingPattern(literal("x"), CONFIG, reasons));
        assertEquals(List.of("Cannot convert the Block expression to a streamed selection"), reasons);
    }
}
