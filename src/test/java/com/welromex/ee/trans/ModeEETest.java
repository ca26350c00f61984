/*
 * Tests ModeEE's rule selection and its precondition optimisation, plus its streamability checks
 * and export. Rules are added with patterns on no-namespace element names. After optimizeRules,
 * each named chain carries data listing the rules' preconditions and the characteristics they
 * share. A PreconditionMatcher from makeRuleSearchState then lets rules whose preconditions fail
 * be skipped without running their patterns. CountingDot, shared by every predicate, counts
 * context item evaluations to show how few predicates actually run. The matching helper, listRules
 * and orderRules expose the order in which rules are tried.
 */
package com.welromex.ee.trans;

import static com.welromex.ee.stream.StreamTests.CONFIG;
import static com.welromex.ee.stream.StreamTests.call;
import static com.welromex.ee.stream.StreamTests.literal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.ee.stream.StreamTests;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternWithPredicate;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleChain;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Int64Value;

import org.junit.jupiter.api.Test;

class ModeEETest {

    final XPathContextMajor context = StreamTests.context();
    final ModeEE mode = new ModeEE(new StructuredQName("", "", "m"), null);
    /**
     * One instance serves every containsToken predicate, so its count covers them all.
     */
    final CountingDot dot = new CountingDot();

    /** The context item, counting how often it is evaluated. */
    static class CountingDot extends ContextItemExpression {
        /**
         * Incremented before delegating, so an evaluation that fails is still counted.
         */
        int count;

        public Item evaluateItem(XPathContext context) throws XPathException {
            count++;
            return super.evaluateItem(context);
        }
    }

    /** xs:integer(@n), as the compiler would build it: a single integer, or empty. */
    static class IntegerAttribute extends Expression {
        public ItemType getItemType() {
            return BuiltInAtomicType.INTEGER;
        }

        public int computeCardinality() {
            return StaticProperty.ALLOWS_ZERO_OR_ONE;
        }

        /**
         * An absent n gives null, an empty result, so a comparison with 3 is false for such
         * elements.
         */
        public Item evaluateItem(XPathContext context) {
            String n = ((NodeInfo) context.getContextItem()).getAttributeValue("", "n");
            // parseLong throws on a value that is not a whole number; the test documents use only
            // 3 and 4.
            return n == null ? null : new Int64Value(Long.parseLong(n));
        }

        public Expression copy(RebindingMap rebindings) {
            return this;
        }
    }

    /**
     * Returns all elements in document order. In the second test, index 0 is doc, 1 is sec, 2 is
     * the first p, 3 is x, and the remaining p elements are 4 to 7.
     */
    static List<NodeInfo> elements(String xml) throws Exception {
        TinyBuilder builder = new TinyBuilder(new PipelineConfiguration(CONFIG));
        StreamTests.send(xml, builder);
        List<NodeInfo> elements = new ArrayList<>();
        AxisIterator iter = builder.getCurrentRoot().iterateAxis(AxisInfo.DESCENDANT, NodeKindTest.ELEMENT);
        for (NodeInfo e; (e = iter.next()) != null; ) {
            elements.add(e);
        }
        return elements;
    }

    static NodeTestPattern element(String name) {
        return new NodeTestPattern(new NameTest(Type.ELEMENT, "", name, CONFIG.getNamePool()));
    }

    Pattern containsToken(Pattern base, int i) {
        // The token is padded with spaces on both sides, so "alpha t7 beta" contains " t7 " but no
        // other tN.
        Expression test = call("contains", dot, new StringLiteral(" t" + i + " "));
        // A plain node test takes BasePatternWithPredicate; any other pattern, such as an
        // ancestor-qualified one, is wrapped in PatternWithPredicate.
        return base instanceof NodeTestPattern ? new BasePatternWithPredicate((NodeTestPattern) base, test)
                : new PatternWithPredicate(base, test);
    }

    /**
     * The original text is kept so that messages can name the template as "match = a".
     */
    static TemplateRuleEE template(Expression body, String match) {
        body.setRetainedStaticContext(StreamTests.RSC);
        TemplateRuleEE template = new TemplateRuleEE();
        template.setBody(body);
        NodeTestPattern pattern = element(match);
        pattern.setOriginalText(match);
        template.setMatchPattern(pattern);
        return template;
    }

    /** The sequence numbers of the rules of the element's named chain that match it, in the order tried. */
    String matching(NodeInfo node) throws XPathException {
        // The current iterator supplies the context item that predicates and preconditions
        // evaluate.
        context.setCurrentIterator(new ManualIterator(node));
        RuleChain chain = mode.getNamedNodeChain(node, context);
        // A single matcher serves every rule tried for this node.
        PreconditionMatcher matcher = mode.makeRuleSearchState(chain, context);
        StringBuilder sb = new StringBuilder();
        // Tries every rule instead of stopping at the first match, so the result lists all matches
        // in chain order.
        for (Rule r : ModeEE.listRules(chain)) {
            if (mode.ruleMatches(r, node, context, matcher)) {
                sb.append(r.getSequence()).append(' ');
            }
        }
        return sb.toString().trim();
    }

    @Test
    void containsTokenRulesShareOneCharacteristicAndOnlyTheRuleWithTheTokenIsTried() throws Exception {
        for (int i = 0; i < 12; i++) {
            // Twelve p rules with precedence 0 and priority 0.5 that differ only in their token,
            // t0 to t11.
            mode.addRule(containsToken(element("p"), i), new TemplateRuleEE(), 0, 0.5);
        }
        mode.optimizeRules();
        NodeInfo p = elements("<p>alpha t7 beta</p>").get(0);
        ModeEE.RuleChainOptimizationData data =
                (ModeEE.RuleChainOptimizationData) mode.getNamedNodeChain(p, context).optimizationData;
        // There is one precondition per rule, but all twelve contains tests share one
        // characteristic.
        assertEquals(12, data.preconditions.size());
        assertEquals(1, data.characteristics.size());
        context.setCurrentIterator(new ManualIterator(p));
        // Only rule 7's token is in the text, so it is the one selected.
        assertEquals(7, mode.getRule(p, context).getSequence());
        // The count is two rather than twelve, so most of the rules' predicates were never
        // evaluated.
        assertEquals(2, dot.count);
        // A copy of a rule keeps its preconditions, so the rule with t3 is still rejected.
        RuleChain chain = mode.getNamedNodeChain(p, context);
        Rule third = ModeEE.listRules(chain).stream().filter(r -> r.getSequence() == 3).findFirst().get();
        assertFalse(((RuleEE) third.copy(false)).checkPreconditions(mode.makeRuleSearchState(chain, context)));
    }

    @Test
    void eachKindOfPreconditionRejectsOnlyRulesThatCannotMatch() throws Exception {
        Pattern sec = element("sec");
        // Rules 0 and 1 want sec as parent and as ancestor. Rule 2 wants a string value of "v",
        // and rule 3 wants an n of 3. Rule 4 wants sec as ancestor plus token t4, and rules 5 to
        // 11 want tokens t5 to t11.
        mode.addRule(new AncestorQualifiedPattern(element("p"), sec, AxisInfo.PARENT), new TemplateRuleEE(), 0, 0.5);
        mode.addRule(new AncestorQualifiedPattern(element("p"), sec, AxisInfo.ANCESTOR), new TemplateRuleEE(), 0, 0.5);
        mode.addRule(new BasePatternWithPredicate(element("p"), new GeneralComparison(dot, Token.EQUALS, new StringLiteral("v"))),
                new TemplateRuleEE(), 0, 0.5);
        mode.addRule(new BasePatternWithPredicate(element("p"), new GeneralComparison(new IntegerAttribute(), Token.EQUALS,
                literal(3))), new TemplateRuleEE(), 0, 0.5);
        mode.addRule(containsToken(new AncestorQualifiedPattern(element("p"), sec, AxisInfo.ANCESTOR), 4), new TemplateRuleEE(), 0, 0.5);
        for (int i = 5; i < 12; i++) {
            mode.addRule(containsToken(element("p"), i), new TemplateRuleEE(), 0, 0.5);
        }
        mode.optimizeRules();
        // Element 2 is p n=3 "v" directly under sec, 4 is p "z" under x under sec, 5 is p "a t4 b"
        // under sec, 6 is p "v" outside sec, and 7 is p n=4 "u".
        List<NodeInfo> p = elements("<doc><sec><p n='3'>v</p><x><p>z</p></x><p>a t4 b</p></sec><p>v</p><p n='4'>u</p></doc>");
        // The twelve rules' preconditions fall into five shared characteristics.
        assertEquals(5, ((ModeEE.RuleChainOptimizationData) mode.getNamedNodeChain(p.get(2), context).optimizationData)
                .characteristics.size());
        // Matches rules 0 to 3, listed later declaration first because all have equal rank.
        assertEquals("3 2 1 0", matching(p.get(2)));
        // This p has sec only as a grandparent, so only the ancestor rule matches.
        assertEquals("1", matching(p.get(4)));
        // t4 under sec matches rule 4 and both sec rules.
        assertEquals("4 1 0", matching(p.get(5)));
        // Outside sec, only the string-value rule matches.
        assertEquals("2", matching(p.get(6)));
        dot.count = 0;
        // With the count reset, n=4 and "u" match nothing, and the context item is evaluated only
        // twice across all the string and contains tests.
        assertEquals("", matching(p.get(7)));
        assertEquals(2, dot.count);
    }

    @Test
    void namedAndUnnamedRulesAreMergedByRankThenByDeclarationOrder() throws Exception {
        // The arguments are pattern, rule, precedence and priority. Rule 0 is p at 0/0, rule 1 is
        // any element at 0/-0.5, rule 2 is p at 1/-1, and rule 3 is any element containing t1 at
        // 0/0.
        mode.addRule(element("p"), new TemplateRuleEE(), 0, 0);
        mode.addRule(new NodeTestPattern(NodeKindTest.ELEMENT), new TemplateRuleEE(), 0, -0.5);
        mode.addRule(element("p"), new TemplateRuleEE(), 1, -1);
        mode.addRule(containsToken(new NodeTestPattern(NodeKindTest.ELEMENT), 1), new TemplateRuleEE(), 0, 0);
        NodeInfo p = elements("<p>a t1 b</p>").get(0);
        List<Rule> order = ModeEE.orderRules(ModeEE.listRules(mode.getNamedNodeChain(p, context)),
                ModeEE.listRules(mode.getUnnamedNodeChain(p)));
        List<Integer> sequences = new ArrayList<>();
        order.forEach(r -> sequences.add(r.getSequence()));
        // Precedence decides first, so rule 2 leads despite having the lowest priority. Rules 3
        // and 0 tie at priority 0, and the later declaration, 3, comes first; rule 1, at -0.5, is
        // last.
        assertEquals(List.of(2, 3, 0, 1), sequences);
        // The overload that takes chains gives the same merged order as the one that takes lists.
        assertEquals(order, ModeEE.orderRules(mode.getNamedNodeChain(p, context), mode.getUnnamedNodeChain(p)));
        context.setCurrentIterator(new ManualIterator(p));
        assertEquals(order.get(0), mode.getRule(p, context));
        // No rule names q, so q's named chain is empty.
        assertTrue(ModeEE.listRules(mode.getNamedNodeChain(elements("<q/>").get(0), context)).isEmpty());
    }

    @Test
    void reloadedTemplatesMustBeStreamableAndAStreamableModeInvertsTheConsumingOnes() throws Exception {
        // concat(data(.), data(.)) consumes the context node twice.
        mode.addRule(element("a"), template(call("concat", call("data", dot), call("data", dot)), "a"), 0, 0.5);
        // In a mode not declared streamable, the two consuming operands are reported as a
        // packaging problem that names the template's match text.
        XPathException e = assertThrows(XPathException.class, mode::computeStreamability);
        assertTrue(e.getMessage().startsWith("Stylesheet packaging problem: reloaded template with match = a is not streamable. "
                + "There is more than one consuming operand"), e.getMessage());

        ModeEE streamable = new ModeEE(new StructuredQName("", "", "s"), null);
        // When the mode is declared streamable, the same template fails inversion with XTSE3430
        // instead.
        streamable.setStreamable(true);
        streamable.addRule(element("a"), template(call("concat", call("data", dot), call("data", dot)), "a"), 0, 0.5);
        assertEquals("XTSE3430", assertThrows(XPathException.class, streamable::invertStreamableTemplates)
                .getErrorCodeQName().getLocalPart());

        streamable = new ModeEE(new StructuredQName("", "", "s"), null);
        streamable.setStreamable(true);
        TemplateRuleEE consuming = template(call("data", new ContextItemExpression()), "b");
        // A single consuming operand passes analysis but needs an inversion; the test expects that
        // step to fail with a message naming the streaming compiler.
        consuming.setDeclaredStreamable(true);
        streamable.addRule(element("b"), consuming, 0, 0.5);
        e = assertThrows(XPathException.class, streamable::invertStreamableTemplates);
        assertTrue(e.getMessage().endsWith("the streaming compiler is not part of this project"), e.getMessage());

        streamable.addRule(element("c"), template(literal("x"), "c"), 0, 0.5);
        streamable.invertStreamableTemplates();
        assertFalse(streamable.isDeclaredStreamable());
    }

    @Test
    void theExportNamesTheAccumulatorsTheModeUses() throws Exception {
        StringBuilder out = new StringBuilder();
        // The sink records each start tag without closing it and writes '>' at each element end,
        // so nested ends show up as a run of '>' characters.
        ExpressionPresenter presenter = new ExpressionPresenter(new Sink(new PipelineConfiguration(CONFIG)) {
            public void startElement(NodeName name, SchemaType type, Location location, int properties) {
                out.append('<').append(name.getLocalPart());
            }

            public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties) {
                out.append(' ').append(name.getLocalPart()).append("='").append(value).append('\'');
            }

            public void endElement() {
                out.append('>');
            }
        });
        mode.addRule(element("p"), template(literal("x"), "p"), 0, 0.5);
        mode.export(presenter);
        // The mode name is in Q{}m form. The rule is exported with its precedence, priority and
        // sequence, its pattern in the match role and its body in the action role.
        assertEquals("<mode name='Q{}m'<templateRule prec='0' prio='0.5' seq='0'<NodeTestPattern role='match'>"
                + "<literal role='action' val='x'>>>", out.toString());
        Set<Accumulator> accumulators = new LinkedHashSet<>();
        for (String name : List.of("a", "b")) {
            // Only the names matter for the export; LinkedHashSet keeps a before b.
            Accumulator acc = new Accumulator(null, null, null, null, null);
            acc.setAccumulatorName(new StructuredQName("", "u", name));
            accumulators.add(acc);
        }
        mode.setAccumulators(accumulators);
        out.setLength(0);
        mode.exportUseAccumulators(presenter);
        // The accumulator names are joined by a space in Q{uri}local form.
        assertEquals(" useAcc='Q{u}a Q{u}b'", out.toString());
    }
}
