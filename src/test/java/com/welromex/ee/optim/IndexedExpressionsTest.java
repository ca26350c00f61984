/*
 * Tests the indexed filter, the indexed lookup and the export of the multithreaded for-each
 * against a Saxon context whose local variable slots hold the data. The filter and the lookup read
 * a variable through a reference. On first use they replace the stored sequence with an
 * IndexedValue, and later calls reuse that index for as long as the slot holds it. JUnit builds a
 * new instance for each test method, so each test gets its own Configuration, context and comparer
 * from the fields, and slots set in one test are not seen in another. The last test checks static
 * rewriting, copying, equality and the exported expression tree.
 */
package com.welromex.ee.optim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

import org.junit.jupiter.api.Test;

class IndexedExpressionsTest {

    final Configuration config = new Configuration();
    /**
     * One major context per test; values put into its local slots are what the variable references
     * below read.
     */
    final XPathContextMajor context = new XPathContextMajor(new Controller(config));
    /**
     * Compares atomic values under Unicode codepoint collation; the export later names this
     * comparer and collation in its comp attribute.
     */
    final GenericAtomicComparer comparer = new GenericAtomicComparer(CodepointCollator.getInstance(), context);
    /**
     * Serves only as the binding that LocalVariableReference points to. The tests store the
     * sequence itself in slot 0 of the context, and references to this binding read it from there.
     */
    final LetExpression lines = new LetExpression();

    static List<Item> untyped(String... values) {
        List<Item> items = new ArrayList<>();
        for (String v : values) {
            items.add(new UntypedAtomicValue(v));
        }
        return items;
    }

    static List<String> strings(SequenceIterator iter) throws XPathException {
        List<String> result = new ArrayList<>();
        // Drains the iterator until next returns null, which ends a Saxon sequence.
        for (Item item; (item = iter.next()) != null; ) {
            result.add(item.getStringValue());
        }
        return result;
    }

    static Literal literal(Item... items) {
        return Literal.makeLiteral(new SequenceExtent(List.of(items)));
    }

    static NodeInfo lastChild(NodeInfo node) {
        NodeInfo last = null;
        AxisIterator children = node.iterateAxis(AxisInfo.CHILD);
        for (NodeInfo n; (n = children.next()) != null; ) {
            last = n;
        }
        return last;
    }

    IndexedFilterExpression filter(Expression search) {
        // The name is set on every call, but every filter built here refers to this one let
        // binding, so all of them read slot 0.
        lines.setVariableQName(new StructuredQName("", "", "lines"));
        return new IndexedFilterExpression(new LocalVariableReference(lines), new ContextItemExpression(), search,
                comparer, true);
    }

    @Test
    void theFilterSelectsFromTheIndexInSequenceOrderAndKeepsTheIndexInTheVariable() throws Exception {
        // Five untyped values, stored in this order: "7", "12", "3", "12.0", "012".
        context.setLocalVariable(0, new SequenceExtent(untyped("7", "12", "3", "12.0", "012")));
        IndexedFilterExpression filter = filter(literal(new Int64Value(3), new Int64Value(12)));
        // Untyped values searched with integers are compared as numbers, so "12", "12.0" and "012"
        // all equal 12 and "3" equals 3. The result follows stored order, with 12 before 3, not
        // the order of the search values, and "7" is left out.
        assertEquals(List.of("12", "3", "12.0", "012"), strings(filter.iterate(context)));
        // After the first evaluation the slot holds an IndexedValue in place of the
        // SequenceExtent; otherwise this cast would fail.
        IndexedValue index = (IndexedValue) context.evaluateLocalVariable(0);
        assertEquals(List.of("7"), strings(filter(literal(new Int64Value(7))).iterate(context)));
        // A second filter with another search finds the index already in the slot, so the slot
        // keeps the very same object.
        assertSame(index, context.evaluateLocalVariable(0));

        // Storing a new sequence replaces the index; the filter indexes the empty sequence afresh
        // and finds nothing.
        context.setLocalVariable(0, new SequenceExtent(List.of()));
        assertEquals(List.of(), strings(filter.iterate(context)));
    }

    @Test
    void valuesMatchUnderTheComparisonRules() throws Exception {
        // The index mixes types: untyped "a", typed string "b", untyped "b" and untyped "12", kept
        // in that order.
        IndexedValue value = new IndexedValue(new ListIterator(List.of(new UntypedAtomicValue("a"),
                new StringValue("b"), new UntypedAtomicValue("b"), new UntypedAtomicValue("12"))));
        ContextItemExpression dot = new ContextItemExpression();
        // Untyped against strings: compared as strings.
        assertEquals(List.of("b", "b"), strings(value.findItems(dot, literal(new StringValue("b")).iterate(context),
                true, false, comparer, context)));
        // An untyped search value is converted to each type present in the index.
        assertEquals(List.of("a"), strings(value.findItems(dot, literal(new UntypedAtomicValue("a")).iterate(context),
                true, false, comparer, context)));
        // firstOnly stops at the first match.
        assertEquals(List.of("b"), strings(value.findItems(dot, literal(new StringValue("b")).iterate(context),
                true, true, comparer, context)));
        // A value comparison keys everything as strings, so "12" does not equal the integer 12.
        IndexedValue numbers = new IndexedValue(new ListIterator(untyped("12", "x")));
        assertEquals(List.of("12"), strings(numbers.findItems(dot, literal(new StringValue("12")).iterate(context),
                false, false, comparer, context)));

        // Against a number, untyped values are keyed as decimals; one that is not a number fails.
        XPathException e = assertThrows(XPathException.class, () -> numbers.findItems(dot,
                literal(new Int64Value(12)).iterate(context), true, false, comparer, context));
        // FORG0001 arises from casting "x" to a number; the whole search fails instead of skipping
        // that item.
        assertEquals("FORG0001", e.getErrorCodeQName().getLocalPart());
        // A typed string cannot be compared with a number.
        IndexedValue strings = new IndexedValue(new ListIterator(List.of(new StringValue("b"))));
        e = assertThrows(XPathException.class, () -> strings.findItems(dot, literal(new Int64Value(1)).iterate(context),
                true, false, comparer, context));
        // XPTY0004 is the XPath type error: the typed string is not converted to meet the integer.
        assertEquals("XPTY0004", e.getErrorCodeQName().getLocalPart());
    }

    @Test
    void theLookupAnswersWhetherAnyValueMatchesAndIndexesAParameter() throws Exception {
        // The parameter is bound to slot 1, so the lookup reads and indexes the sequence stored
        // there.
        UserFunctionParameter param = new UserFunctionParameter(new StructuredQName("", "", "p"), 1);
        context.setLocalVariable(1, new SequenceExtent(untyped("x", "y")));
        IndexedLookupExpression lookup = new IndexedLookupExpression(new LocalVariableReference(param),
                literal(new StringValue("z"), new StringValue("y")), comparer);
        // True because "y" from the search is in the index; "z" alone would give false.
        assertTrue(lookup.effectiveBooleanValue(context));
        assertTrue(context.evaluateLocalVariable(1) instanceof IndexedValue);
        // setLookup swaps only the search values. "q" is absent, so evaluateItem returns the
        // boolean as an item whose string is "false".
        lookup.setLookup(literal(new StringValue("q")));
        assertEquals("false", lookup.evaluateItem(context).getStringValue());
    }

    @Test
    void staticHandlingAndExport() throws Exception {
        ExpressionVisitor visitor = new ExpressionVisitor(config);
        IndexedFilterExpression filter = filter(literal(new StringValue("b")));
        // With a variable reference as base, both passes return the expression itself.
        assertSame(filter, filter.typeCheck(visitor, null));
        assertSame(filter, filter.optimize(visitor, null));
        Expression copy = filter.copy(new RebindingMap());
        assertNotSame(filter, copy);
        // The copy is a distinct object but compares equal with an equal hash, so equality depends
        // on structure and not on identity.
        assertEquals(filter, copy);
        assertEquals(filter.hashCode(), copy.hashCode());

        // A base that is not a variable falls back to a filter with a general comparison.
        Literal base = Literal.makeLiteral(new SequenceExtent(untyped("a", "b", "b")));
        // Optimizing a filter whose base is a literal yields a plain FilterExpression with a
        // GeneralComparisonEE predicate; evaluated, it keeps both "b" items in order.
        Expression rewritten = new IndexedFilterExpression(base, new ContextItemExpression(),
                literal(new StringValue("b")), comparer, true).optimize(visitor, null);
        assertTrue(((FilterExpression) rewritten).getFilter() instanceof GeneralComparisonEE);
        assertEquals(List.of("b", "b"), strings(rewritten.iterate(context)));
        // A search that depends on the focus is bound to a variable first.
        Expression let = new IndexedFilterExpression(base, new ContextItemExpression(), new ContextItemExpression(),
                comparer, true).optimize(visitor, null);
        // With the context item as search, optimization yields a LetExpression that binds the
        // search, and the filter becomes its action.
        assertTrue(((LetExpression) let).getAction() instanceof FilterExpression);
        // Such a search makes the filter depend on the focus; the use expression does not.
        assertEquals(StaticProperty.DEPENDS_ON_CONTEXT_ITEM, new IndexedFilterExpression(base,
                new ContextItemExpression(), new ContextItemExpression(), comparer, true).getDependencies());
        assertEquals(0, new IndexedFilterExpression(base, new ContextItemExpression(), literal(new StringValue("b")),
                comparer, true).getDependencies());

        // The presenter writes into a tiny tree. startDocument makes the three exported
        // expressions sibling children of one document root.
        TinyBuilder builder = new TinyBuilder(new PipelineConfiguration(config));
        ExpressionPresenter out = new ExpressionPresenter(builder);
        builder.startDocument(0);
        filter.export(out);
        new IndexedLookupExpression(new LocalVariableReference(lines), literal(new StringValue("b")), comparer).export(out);
        new MultithreadedForEach(base, new ContextItemExpression(), false, literal(new StringValue("4"))).export(out);
        builder.endDocument();
        // The first child of the root is the export of the indexed filter.
        NodeInfo exported = builder.getCurrentRoot().iterateAxis(AxisInfo.CHILD).next();
        assertEquals("indexedFilter2", exported.getLocalPart());
        assertEquals("u", exported.getAttributeValue("", "flags"));
        assertEquals("GAC|" + CodepointCollator.URI, exported.getAttributeValue("", "comp"));
        List<String> roles = new ArrayList<>();
        AxisIterator children = exported.iterateAxis(AxisInfo.CHILD);
        for (NodeInfo child; (child = children.next()) != null; ) {
            roles.add(child.getLocalPart() + ":" + child.getAttributeValue("", "role"));
        }
        // Each operand is written as a child element tagged with its role, in the order base, use,
        // search.
        assertEquals(List.of("varRef:base", "dot:use", "literal:search"), roles);
        NodeInfo lookup = exported.iterateAxis(AxisInfo.FOLLOWING_SIBLING).next();
        assertEquals("indexedLookup", lookup.getLocalPart());
        assertEquals("GAC|" + CodepointCollator.URI, lookup.getAttributeValue("", "comp"));
        // The third sibling is the for-each. Its last child is the thread-count operand, the
        // literal "4", carrying the role threads and the value in val.
        NodeInfo threads = lastChild(lookup.iterateAxis(AxisInfo.FOLLOWING_SIBLING).next());
        assertEquals("threads", threads.getAttributeValue("", "role"));
        assertEquals("4", threads.getAttributeValue("", "val"));
    }
}
