/*
 * Checks that expressions compiled through CompilerService give the same results as the
 * interpreted ones: an indexed filter and an indexed lookup that read a let variable, and the
 * is-whole-number function over each numeric type. All tests share one Configuration, one major
 * context on its Controller, one CompilerService and one comparer. Each step writes local slot 0
 * of that context before evaluating, and later assertions read what earlier evaluations left
 * there, so the steps must stay in this order.
 */
package com.welromex.ee.bytecode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.optim.IndexedFilterExpression;
import com.welromex.ee.optim.IndexedLookupExpression;
import com.welromex.ee.optim.IndexedValue;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.IntegratedFunctionCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

import org.junit.jupiter.api.Test;

class CompiledExpressionsTest {

    final Configuration config = new Configuration();
    final XPathContextMajor context = new XPathContextMajor(new Controller(config));
    final CompilerService service = new CompilerService();
    /**
     * Both indexed expressions compare through this comparer; against the integer 3 it compares
     * untyped operands as numbers, as the filter's result shows.
     */
    final GenericAtomicComparer comparer = new GenericAtomicComparer(CodepointCollator.getInstance(), context);

    /**
     * Drains the iterator until next() returns null and keeps each item's string value in order;
     * an empty iterator gives an empty list.
     */
    static List<String> strings(SequenceIterator iter) throws XPathException {
        List<String> result = new ArrayList<>();
        for (Item item; (item = iter.next()) != null; ) {
            result.add(item.getStringValue());
        }
        return result;
    }

    /**
     * Wraps each string as xs:untypedAtomic, so compared with a number it is read as a number:
     * "3", "3.0" and "03" all equal 3.
     */
    static List<Item> untyped(String... values) {
        List<Item> items = new ArrayList<>();
        for (String v : values) {
            items.add(new UntypedAtomicValue(v));
        }
        return items;
    }

    @Test
    void compiledIndexedFilterAndLookupGiveTheInterpretedResults() throws Exception {
        // The let expression is never evaluated; it only gives the two local references a binding,
        // and the test writes the variable's value straight into slot 0.
        LetExpression let = new LetExpression();
        let.setVariableQName(new StructuredQName("", "", "v"));
        Literal search = Literal.makeLiteral(new SequenceExtent(List.of(new StringValue("q"), new StringValue("x"))));
        // Keeps those items of the variable for which the context item equals the literal 3.
        Expression filter = new IndexedFilterExpression(new LocalVariableReference(let), new ContextItemExpression(),
                Literal.makeLiteral(new Int64Value(3)), comparer, true);
        Expression lookup = new IndexedLookupExpression(new LocalVariableReference(let), search, comparer);

        // Of "1", "3", "3.0" and "03" only "1" differs from 3, so the compiled filter returns the
        // other three in their original order.
        context.setLocalVariable(0, new SequenceExtent(untyped("1", "3", "3.0", "03")));
        assertEquals(List.of("3", "3.0", "03"), strings(service.compile(filter).iterate(context)));
        // The first compiled run leaves an IndexedValue in slot 0 in place of the plain sequence,
        // so the next line compares interpreted and compiled filtering over that indexed value.
        assertTrue(context.evaluateLocalVariable(0) instanceof IndexedValue);
        assertEquals(strings(filter.iterate(context)), strings(service.compile(filter).iterate(context)));

        // Slot 0 is reset to a plain sequence so the lookup must index it again; "x" is one of the
        // search strings, so the lookup is true.
        context.setLocalVariable(0, new SequenceExtent(untyped("1", "x")));
        Expression compiledLookup = service.compile(lookup);
        assertTrue(compiledLookup.effectiveBooleanValue(context));
        assertTrue(context.evaluateLocalVariable(0) instanceof IndexedValue);
        assertEquals(BooleanValue.TRUE, compiledLookup.evaluateItem(context));
        assertEquals(lookup.effectiveBooleanValue(context), compiledLookup.effectiveBooleanValue(context));

        // A global variable that holds no index makes the compiled lookup fail.
        GlobalVariable g = new GlobalVariable(new StructuredQName("", "", "g"));
        context.getController().getBindery(null).setGlobalVariable(g, new SequenceExtent(untyped("x")));
        // copy returns this same reference rather than a new one, so any copy taken of the lookup
        // still reads global g.
        VariableReference global = new VariableReference(g) {
            public Expression copy(RebindingMap rebindings) {
                return this;
            }
        };
        // g holds a plain sequence, not an IndexedValue, so evaluating the compiled lookup throws
        // with the exact message checked below.
        Expression unindexed = service.compile(new IndexedLookupExpression(global, search, comparer));
        XPathException e = assertThrows(XPathException.class, () -> unindexed.effectiveBooleanValue(context));
        assertEquals("internal error : expected indexed value", e.getMessage());
    }

    /**
     * Wraps the argument in a call to f:is-whole-number with a boolean result type, compiles it
     * with the compiler the service finds under the name IsWholeNumberCompiler, and returns its
     * effective boolean value in the shared context.
     */
    boolean isWholeNumber(Expression arg) throws Exception {
        IntegratedFunctionCall call = new IntegratedFunctionCall(new StructuredQName("f", "urn:f", "is-whole-number"), null,
                BuiltInAtomicType.BOOLEAN, arg);
        return service.compile(call, service.getNamedExpressionCompiler("IsWholeNumberCompiler"))
                .effectiveBooleanValue(context);
    }

    boolean isWholeNumber(AtomicValue value) throws Exception {
        return isWholeNumber(Literal.makeLiteral(value));
    }

    @Test
    void isWholeNumberForEachNumericType() throws Exception {
        assertTrue(isWholeNumber(new Int64Value(7)));
        // Scale does not matter: 2.00 is whole, while 2.5 is not.
        assertTrue(isWholeNumber(new BigDecimalValue(new java.math.BigDecimal("2.00"))));
        assertEquals(false, isWholeNumber(new BigDecimalValue(new java.math.BigDecimal("2.5"))));
        assertTrue(isWholeNumber(new FloatValue(3f)));
        assertEquals(false, isWholeNumber(new FloatValue(3.5f)));
        assertTrue(isWholeNumber(new DoubleValue(-2)));
        assertEquals(false, isWholeNumber(new DoubleValue(2.5)));
        // Infinity and NaN both count as not whole.
        assertEquals(false, isWholeNumber(new DoubleValue(Double.POSITIVE_INFINITY)));
        assertEquals(false, isWholeNumber(new DoubleValue(Double.NaN)));
        // An empty operand gives false, whatever its type.
        for (AtomicValue v : new AtomicValue[]{new DoubleValue(2), new Int64Value(2), new BigDecimalValue(java.math.BigDecimal.ONE)}) {
            // A filter whose predicate is the literal false yields no items; the value's string is
            // the assertion message, naming the case that fails.
            Expression none = new FilterExpression(Literal.makeLiteral(v), Literal.makeLiteral(BooleanValue.FALSE));
            assertEquals(false, isWholeNumber(none), v.getStringValue());
        }
    }
}
