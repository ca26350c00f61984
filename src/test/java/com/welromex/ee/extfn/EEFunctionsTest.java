/*
 * Tests the EE extension functions validate, schema and stream, calling them directly with
 * Sequence arguments in a context built on an EnterpriseConfiguration. Before each test the order
 * schema is declared on that configuration, which validate and schema depend on. order builds the
 * input in memory with TinyBuilder, so the item element carries a known source location that error
 * maps must report.
 */
package com.welromex.ee.extfn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.example.Main;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EEFunctionsTest {

    final EnterpriseConfiguration config = new EnterpriseConfiguration();
    final XPathContextMajor context = new XPathContextMajor(new Controller(config));

    @BeforeEach
    void declareSchema() throws XPathException {
        Main.declareOrderSchema(config);
    }

    Sequence call(String name, Sequence... args) throws XPathException {
        // Looks the function up by name and by the number of arguments given, then calls it in the
        // shared context.
        return VendorFunctionSetEE.getInstance().makeFunction(name, args.length).call(context, args);
    }

    /** An order whose item has an invalid qty, at line 3, column 7 of its source. */
    NodeInfo order(String qty) throws XPathException {
        // Events must nest: the document opens, then order with its id, then item with sku and
        // qty, then price with its text; the three endElement calls close price, item and order.
        TinyBuilder b = new TinyBuilder(new PipelineConfiguration(config));
        b.startDocument(0);
        b.startElement(new FingerprintedQName("", "", "order"), Untyped.getInstance(), null, 0);
        b.attribute(new FingerprintedQName("", "", "id"), BuiltInAtomicType.UNTYPED_ATOMIC, "o1", null, 0);
        b.startElement(new FingerprintedQName("", "", "item"), Untyped.getInstance(),
                new ExplicitLocation("file:/o.xml", 3, 7), 0);
        b.attribute(new FingerprintedQName("", "", "sku"), BuiltInAtomicType.UNTYPED_ATOMIC, "a", null, 0);
        b.attribute(new FingerprintedQName("", "", "qty"), BuiltInAtomicType.UNTYPED_ATOMIC, qty, null, 0);
        b.startElement(new FingerprintedQName("", "", "price"), Untyped.getInstance(), null, 0);
        b.characters("1.50", null, 0);
        b.endElement();
        b.endElement();
        b.endElement();
        b.endDocument();
        return b.getCurrentRoot();
    }

    /**
     * Returns null when the map has no entry for the key, otherwise the string value of the
     * entry's first item.
     */
    static String get(Item map, String key) throws XPathException {
        Sequence value = ((MapItem) map).get(new StringValue(key));
        return value == null ? null : value.head().getStringValue();
    }

    @Test
    void theCatalogueImportsThePESetAndAddsTheEEFunctions() throws XPathException {
        VendorFunctionSetEE set = VendorFunctionSetEE.getInstance();
        // validate exists with arities 1 and 3 but not 4, for which the lookup raises XPST0017;
        // every function's name is in the set's namespace.
        assertTrue(set.makeFunction("validate", 3) instanceof ValidateFn);
        assertTrue(set.makeFunction("schema", 0) instanceof SchemaFn);
        assertTrue(set.makeFunction("stream", 1) instanceof StreamFn);
        assertEquals("decimal-divide", set.makeFunction("decimal-divide", 3).getFunctionName().getLocalPart());
        assertEquals(set.getNamespace(), set.makeFunction("validate", 1).getFunctionName().getURI());
        assertEquals("XPST0017", assertThrows(XPathException.class, () -> set.makeFunction("validate", 4))
                .getErrorCodeQName().getLocalPart());
    }

    @Test
    void validateReturnsTheValidatedNodeOrTheErrorsAsMaps() throws XPathException {
        // A valid order gives a map with valid true and the validated copy under node; that copy's
        // order element has a currency of EUR, an attribute the source never had.
        Item valid = call("validate", order("2")).head();
        assertEquals("true", get(valid, "valid"));
        NodeInfo copy = (NodeInfo) ((MapItem) valid).get(new StringValue("node")).head();
        assertEquals("EUR", copy.iterateAxis(AxisInfo.CHILD).next().getAttributeValue("", "currency"));

        // qty "0" fails the positiveInteger check; the error carries the item's line, column and
        // path.
        Item invalid = call("validate", order("0")).head();
        assertEquals("false", get(invalid, "valid"));
        Item error = ((MapItem) invalid).get(new StringValue("errors")).head();
        assertTrue(get(error, "message").contains("positiveInteger"));
        assertEquals("cvc-complex-type", get(error, "constraint"));
        assertEquals("3", get(error, "line"));
        assertEquals("7", get(error, "column"));
        assertEquals("/order/item", get(error, "path"));

        // An element must have the name of its declaration; an attribute is checked against a type.
        NodeInfo item = order("2").iterateAxis(AxisInfo.DESCENDANT).next().iterateAxis(AxisInfo.CHILD).next();
        // An empty options map validates the item element against its own declaration.
        assertEquals("true", get(call("validate", item, new HashTrieMap()).head(), "valid"));
        // Takes the first attribute the axis returns and validates it against a named type given
        // in the options.
        NodeInfo qty = item.iterateAxis(AxisInfo.ATTRIBUTE).next();
        HashTrieMap options = new HashTrieMap();
        // With xs:date validation throws; with xs:boolean it returns a map whose error code is
        // XTTE1540 once the err: prefix is removed.
        options.initialPut(new StringValue("type"), new QNameValue("xs", "http://www.w3.org/2001/XMLSchema", "date"));
        assertThrows(XPathException.class, () -> call("validate", qty, options));
        options.initialPut(new StringValue("type"), new QNameValue("xs", "http://www.w3.org/2001/XMLSchema", "boolean"));
        Item attribute = call("validate", qty, options).head();
        assertEquals("XTTE1540", get(((MapItem) attribute).get(new StringValue("errors")).head(), "code").replace("err:", ""));
        // An empty input gives back the empty sequence instance itself.
        assertSame(EmptySequence.getInstance(), call("validate", EmptySequence.getInstance()));
    }

    @Test
    void schemaGivesTheSchemaOrAComponentAsAFunctionItem() throws XPathException {
        // With no arguments schema gives a function item for the whole schema, whose class is
        // "Schema"; given a component kind and name it gives that component, or the empty sequence
        // when none has that name.
        Function schema = (Function) call("schema");
        assertEquals("Schema", schema.call(context, new Sequence[]{new StringValue("class")}).head().getStringValue());
        Function item = (Function) call("schema", new StringValue("element declaration"), new QNameValue("", "", "item"));
        assertEquals("Element Declaration", item.call(context, new Sequence[]{new StringValue("class")}).head().getStringValue());
        assertSame(EmptySequence.getInstance(), call("schema", new StringValue("element declaration"), new QNameValue("", "", "none")));
    }

    @Test
    void streamFallsBackOrFailsAtCompileTimeAndRefusesDynamicCalls() throws XPathException {
        SystemFunction stream = VendorFunctionSetEE.getInstance().makeFunction("stream", 1);
        Expression arg = new ContextItemExpression();
        ExpressionVisitor visitor = new ExpressionVisitor(config);
        // Optimizing a stream call raises XTSE3430 at compile time; once streamingFallback is
        // true, the call is optimized to its argument expression itself.
        assertEquals("XTSE3430", assertThrows(XPathException.class,
                () -> stream.makeFunctionCall(arg).optimize(visitor, null)).getErrorCodeQName().getLocalPart());
        // The property changes only this test's configuration, since JUnit makes a new test
        // instance, and so a new configuration, for every test method.
        config.setBooleanProperty("http://saxon.sf.net/feature/streamingFallback", true);
        assertSame(arg, stream.makeFunctionCall(arg).optimize(visitor, null));
        assertThrows(XPathException.class, () -> call("stream", BooleanValue.TRUE));
    }
}
