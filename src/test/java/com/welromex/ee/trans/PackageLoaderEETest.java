/*
 * Tests that the enterprise package loader rebuilds expressions from export-format XML. Each test
 * writes a small element in the export namespace and parses it into a tiny tree with the shared
 * configuration. It hands that element to the loader, then checks the resulting expression's
 * class, its kept operators and flags, or its value when evaluated. evaluate runs an expression
 * with a given string as the context item, so every dot child in the XML stands for that string.
 */
package com.welromex.ee.trans;

import static com.welromex.ee.stream.StreamTests.CONFIG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.ee.optim.GeneralComparisonEE;
import com.welromex.ee.optim.IndexedFilterExpression;
import com.welromex.ee.optim.IndexedLookupExpression;
import com.welromex.ee.optim.SwitchExpression;
import com.welromex.ee.stream.StreamTests;
import com.welromex.ee.stream.StreamableUserFunction;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;

class PackageLoaderEETest {

    /**
     * A default namespace declaration that is spliced into each test's root element, so the root
     * and all its children are in the export namespace.
     */
    static final String EXPORT = " xmlns='http://ns.welromex.com/xslt/export'";
    /**
     * The comp attribute: a code, a bar, then the codepoint collation URI. The tests expect it to
     * yield a comparer whose collator is the codepoint collator.
     */
    static final String COMP = " comp='GAC|" + CodepointCollator.URI + "'";

    final PackageLoaderEE loader = new PackageLoaderEE(CONFIG);

    /**
     * Parses the XML through the shared test helper. It then passes the document's first element
     * child, not the document node itself, to the loader.
     */
    Expression load(String xml) throws Exception {
        TinyBuilder builder = new TinyBuilder(new PipelineConfiguration(CONFIG));
        StreamTests.send(xml, builder);
        return loader.load(builder.getCurrentRoot().iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next());
    }

    /**
     * A fresh major context whose current iterator holds one string, so dot evaluates to that
     * string. The result item is read as a string, so an expression that yields no item fails with
     * a NullPointerException.
     */
    static String evaluate(Expression exp, String contextItem) throws XPathException {
        XPathContextMajor context = StreamTests.context();
        context.setCurrentIterator(new ManualIterator(new StringValue(contextItem)));
        return exp.evaluateItem(context).getStringValue();
    }

    @Test
    void aSwitchTakesTheFirstCaseWithTheValueElseTheDefault() throws Exception {
        // Cases are tried in document order. For 'a' both the first and the third case match, and
        // the first wins with "first". 'c' matches no case and falls to the default literal
        // "other".
        Expression exp = load("<switch" + EXPORT + " coll='" + CodepointCollator.URI + "'><dot role='value'/>"
                + "<literal role='default' val='other'/><case><literal val='a'/><literal val='first'/></case>"
                + "<case><literal val='b'/><literal val='second'/></case><case><literal val='a'/><literal val='third'/></case></switch>");
        assertInstanceOf(SwitchExpression.class, exp);
        assertEquals("first", evaluate(exp, "a"));
        assertEquals("second", evaluate(exp, "b"));
        assertEquals("other", evaluate(exp, "c"));
        // The copy must keep its cases and default, so 'b' still selects "second".
        assertEquals("second", evaluate(exp.copy(null), "b"));
    }

    @Test
    void comparisonsAndIndexedExpressionsKeepTheirOperatorsComparersAndFlags() throws Exception {
        // The op attribute '!=' becomes Token.NE. Comparing context 'y' with literal 'x' by !=
        // gives true.
        GeneralComparisonEE gc = (GeneralComparisonEE) load("<gcEE" + EXPORT + " op='!='" + COMP + "><dot/><literal val='x'/></gcEE>");
        assertEquals(Token.NE, gc.getOperator());
        assertEquals(CodepointCollator.getInstance(), gc.getAtomicComparer().getCollator());
        assertEquals("true", evaluate(gc, "y"));

        // use='left' makes the comparison's left operand, the literal 'x', the use expression, so
        // it yields "x" whatever the context item. The variable reference v is expected to be
        // bound to a global variable marked as indexed.
        IndexedFilterExpression filter = (IndexedFilterExpression) load("<indexedFilter" + EXPORT + " use='left'><varRef name='v'/>"
                + "<gcEE op='='" + COMP + "><literal val='x'/><dot/></gcEE></indexedFilter>");
        assertTrue(((GlobalVariable) ((VariableReference) filter.getBaseExpression()).getBinding()).isIndexedVariable());
        assertEquals("x", evaluate(filter.getUseExpression(), "y"));

        // Here role attributes name the base, use and search children. The flag letter u turns on
        // convert-untyped-to-other, and the same element without flags leaves it off.
        IndexedFilterExpression filter2 = (IndexedFilterExpression) load("<indexedFilter2" + EXPORT + COMP + " flags='u'>"
                + "<varRef role='base' name='v'/><dot role='use'/><literal role='search' val='x'/></indexedFilter2>");
        assertTrue(filter2.isConvertUntypedToOther());
        assertInstanceOf(ContextItemExpression.class, filter2.getUseExpression());
        assertFalse(((IndexedFilterExpression) load("<indexedFilter2" + EXPORT + COMP + "><varRef role='base' name='v'/>"
                + "<dot role='use'/><literal role='search' val='x'/></indexedFilter2>")).isConvertUntypedToOther());

        IndexedLookupExpression lookup = (IndexedLookupExpression) load("<indexedLookup" + EXPORT + COMP
                + "><varRef name='w'/><literal val='x'/></indexedLookup>");
        assertTrue(((GlobalVariable) lookup.getBase().getBinding()).isIndexedVariable());
        assertEquals("x", evaluate(lookup.getLookup(), "y"));
        // An unknown collation URI in comp makes the load throw rather than fall back to another
        // collation.
        assertThrows(XPathException.class, () -> load("<gcEE" + EXPORT + " op='=' comp='GAC|urn:unknown'><dot/><dot/></gcEE>"));
    }

    @Test
    void streamingNeedsALicenceAndFunctionFlagsChooseStreamableFunctions() {
        // flags='s' marks a streaming construct. With this configuration the load fails with the
        // licence message.
        XPathException e = assertThrows(XPathException.class, () -> load("<stream" + EXPORT + " flags='s'>"
                + "<literal role='href' val='doc.xml'/><dot role='body'/></stream>"));
        assertEquals("The export file uses streaming, which needs a licence for the enterprise edition", e.getMessage());
        // The flags string picks the function class: "pA" gives a streamable user function, "pu" a
        // plain one.
        assertInstanceOf(StreamableUserFunction.class, loader.makeFunction("pA"));
        assertFalse(loader.makeFunction("pu") instanceof StreamableUserFunction);
    }
}
