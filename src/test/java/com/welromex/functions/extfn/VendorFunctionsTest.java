/*
 * Exercises the vendor PE function set through the same makeFunction(name, arity).call path the
 * host uses, with one test per function or family. The tests share one Configuration and one
 * XPathContextMajor built on a fresh Controller. Key definitions and message counters set on that
 * controller therefore stay inside the test that sets them. Helpers turn sequences into string
 * lists and build sequences from items. They also parse XML through the vendor parse function and
 * wrap a lambda as a one-argument Function carrying annotations. Errors are checked by the local
 * part of their error code.
 */
package com.welromex.functions.extfn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.query.Annotation;
import net.sf.saxon.query.AnnotationList;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.KeyDefinition;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

import org.junit.jupiter.api.Test;

class VendorFunctionsTest {

    /**
     * JUnit Jupiter creates a new instance per test method by default, so each test gets its own
     * configuration and controller state.
     */
    private final Configuration config = new Configuration();
    private final XPathContextMajor context = new XPathContextMajor(new Controller(config));

    /** Calls the function of the PE set as the host does after compiling a call. */
    private Sequence call(String name, Sequence... args) throws XPathException {
        // makeFunction picks the variant by args.length, so passing fewer arguments selects the
        // shorter overload, as the two eval calls with two and three arguments do.
        return VendorFunctionSetPE.getInstance().makeFunction(name, args.length).call(context, args);
    }

    private static List<String> strings(Sequence seq) throws XPathException {
        List<String> result = new ArrayList<>();
        SequenceIterator iter = seq.iterate();
        // next() returning null is how a SequenceIterator signals its end.
        for (Item item; (item = iter.next()) != null; ) {
            // Items are compared by lexical form, so an integer 10 and an untyped "10" both appear
            // as "10".
            result.add(item.getStringValue());
        }
        return result;
    }

    private static Sequence seq(Item... items) {
        return new SequenceExtent(List.of(items));
    }

    private NodeInfo parse(String xml) throws XPathException {
        return (NodeInfo) call("parse", new StringValue(xml)).head();
    }

    /**
     * The Function has arity 1, a null name and exactly the given annotations, which is what the
     * function-annotations test reads back.
     */
    private static Function function(UnaryOperator<Sequence> body, Annotation... annotations) {
        return new Function() {
            public Sequence call(XPathContext c, Sequence[] args) {
                // Only the first argument reaches the lambda; the dynamic context is ignored.
                return body.apply(args[0]);
            }

            public int getArity() {
                return 1;
            }

            public StructuredQName getFunctionName() {
                return null;
            }

            public AnnotationList getAnnotations() {
                return new AnnotationList(List.of(annotations));
            }
        };
    }

    private static String code(XPathException e) {
        // Only the local part is compared, so neither the namespace nor the prefix of the error
        // code is checked.
        return e.getErrorCodeQName().getLocalPart();
    }

    @Test
    void catalogueFindsEachFunctionByNameAndArityWithItsRegistration() throws XPathException {
        VendorFunctionSetPE pe = VendorFunctionSetPE.getInstance();
        assertInstanceOf(Eval.class, pe.makeFunction("eval", 3));
        // The registered details for eval/3 declare exactly three argument types.
        assertEquals(3, pe.makeFunction("eval", 3).getDetails().argumentTypes.length);
        StructuredQName name = pe.makeFunction("lowest", 2).getFunctionName();
        assertEquals(pe.getNamespace(), name.getURI());
        assertEquals(pe.getConventionalPrefix(), name.getPrefix());
        // An unregistered arity yields XPST0017 just like an unknown name; timestamp exists only
        // with zero arguments.
        assertEquals("XPST0017", code(assertThrows(XPathException.class, () -> pe.makeFunction("eval", 11))));
        assertEquals("XPST0017", code(assertThrows(XPathException.class, () -> pe.makeFunction("timestamp", 1))));
    }

    @Test
    void decimalDivideKeepsThePrecisionAndDropsTheRest() throws XPathException {
        // 10 divided by 3 at precision 2 is 3.333…, cut to 3.33.
        assertEquals("3.33", call("decimal-divide", new BigDecimalValue(new java.math.BigDecimal("10")),
                new Int64Value(3), new Int64Value(2)).head().getStringValue());
        // -2 divided by 3 at precision 1 is -0.666…, cut toward zero to -0.6 rather than rounded
        // to -0.7.
        assertEquals("-0.6", call("decimal-divide", new Int64Value(-2), new Int64Value(3), new Int64Value(1))
                .head().getStringValue());
        // An empty dividend gives an empty result, and a zero divisor gives FOAR0001.
        assertNull(call("decimal-divide", EmptySequence.getInstance(), new Int64Value(3), new Int64Value(1)).head());
        assertEquals("FOAR0001", code(assertThrows(XPathException.class,
                () -> call("decimal-divide", new Int64Value(1), new Int64Value(0), new Int64Value(1)))));
    }

    @Test
    void timestampReadsTheClockAtEachCall() throws Exception {
        OffsetDateTime t = ((DateTimeValue) call("timestamp").head()).toJavaOffsetDateTime();
        // The value must lie within five seconds of the wall clock.
        assertTrue(Duration.between(t.toInstant(), Instant.now()).abs().getSeconds() < 5);
        Thread.sleep(5);
        // After a 5 ms sleep a new call must be strictly later, so the value is not frozen for the
        // whole execution.
        assertTrue(((DateTimeValue) call("timestamp").head()).toJavaOffsetDateTime().isAfter(t));
    }

    @Test
    void parseAndParseHtmlBuildTreesAndSerializeWritesThem() throws XPathException {
        // The input has a prefixed namespace, an attribute, a text node and a comment, and all of
        // them must survive the round trip.
        NodeInfo doc = parse("<a xmlns:p='urn:p' x='1'><p:b/>t<!--c--></a>");
        assertEquals(Type.DOCUMENT, doc.getNodeKind());
        HashTrieMap options = new HashTrieMap();
        options.initialPut(new StringValue("omit-xml-declaration"), BooleanValue.TRUE);
        assertEquals("<a xmlns:p=\"urn:p\" x=\"1\"><p:b/>t<!--c--></a>", call("serialize", doc, options).head().getStringValue());
        // serialize also accepts an output element as its options; method text keeps only the text
        // node "t".
        NodeInfo output = parse("<output method='text'/>").iterateAxis(AxisInfo.CHILD).next();
        assertEquals("t", call("serialize", doc, output).head().getStringValue());
        // An unclosed element makes parse fail with FODC0006.
        assertEquals("FODC0006", code(assertThrows(XPathException.class, () -> parse("<a>"))));

        // parse-html closes the open p and br itself and wraps the content in html and body
        // elements in the XHTML namespace.
        NodeInfo html = (NodeInfo) call("parse-html", new StringValue("<p>one<br>two")).head();
        assertEquals("<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>one<br/>two</p></body></html>",
                call("serialize", html, options).head().getStringValue().replace(" xmlns:html=\"http://www.w3.org/1999/xhtml\"", ""));
    }

    @Test
    void deepEqualFollowsTheFlagsAndTheCollation() throws XPathException {
        // The two trees differ only in namespace prefix (same URI), attribute order, a
        // whitespace-only text node and a trailing comment.
        NodeInfo a = parse("<r xmlns:p='urn:x'><p:e k='1' j='2'> <x/></p:e></r>");
        NodeInfo b = parse("<r xmlns:q='urn:x'><q:e j='2' k='1'><x/><!--c--></q:e></r>");
        StringValue codepoint = new StringValue("http://www.w3.org/2005/xpath-functions/collation/codepoint");
        // With no flags the whitespace text node alone makes the trees unequal.
        assertEquals(BooleanValue.FALSE, call("deep-equal", a, b, EmptySequence.getInstance(), new StringValue("")));
        // Flag w ignores the whitespace node, and with w alone the comment and the prefix
        // difference are not counted.
        assertEquals(BooleanValue.TRUE, call("deep-equal", a, b, codepoint, new StringValue("w")));
        // Adding c makes comments count, and adding p makes prefixes count, so each of these turns
        // the result false.
        assertEquals(BooleanValue.FALSE, call("deep-equal", a, b, codepoint, new StringValue("wc")));
        assertEquals(BooleanValue.FALSE, call("deep-equal", a, b, codepoint, new StringValue("wp")));
        // Atomic items compare by value: integer 1 equals decimal 1, and untyped "a" equals string
        // "a".
        assertEquals(BooleanValue.TRUE, call("deep-equal", seq(new Int64Value(1), new StringValue("a")),
                seq(new BigDecimalValue(java.math.BigDecimal.ONE), new UntypedAtomicValue("a")), codepoint, new StringValue("")));
        // An unknown collation URI gives FOCH0002, and an unknown flag letter gives FORG0001.
        assertEquals("FOCH0002", code(assertThrows(XPathException.class,
                () -> call("deep-equal", a, b, new StringValue("urn:nocollation"), new StringValue("")))));
        assertEquals("FORG0001", code(assertThrows(XPathException.class,
                () -> call("deep-equal", a, b, codepoint, new StringValue("z")))));
    }

    @Test
    void highestAndLowestKeepTheTiedItemsWithTheExtremeKey() throws XPathException {
        // Untyped values compare numerically against integers here, so untyped "10" ties with
        // integer 10 as the highest, and "2" is the lowest.
        Sequence items = seq(new UntypedAtomicValue("10"), new Int64Value(9), new Int64Value(10), new UntypedAtomicValue("2"));
        assertEquals(List.of("10", "10"), strings(call("highest", items)));
        assertEquals(List.of("2"), strings(call("lowest", items)));
        Function length = function(s -> new Int64Value(((Item) s).getStringValue().length()));
        // With string length as the key, the lengths are 2, 1, 2 and 1, so the tied items "9" and
        // "2" are both returned in input order.
        assertEquals(List.of("9", "2"), strings(call("lowest", items, length)));
        // Integer 1 and string "a" cannot be compared, which gives FORG0006.
        assertEquals("FORG0006", code(assertThrows(XPathException.class,
                () -> call("highest", seq(new Int64Value(1), new StringValue("a"))))));
    }

    @Test
    void leadingStopsAtTheFirstItemThatFailsTheTest() throws XPathException {
        Sequence items = seq(new Int64Value(1), new Int64Value(2), new Int64Value(0), new Int64Value(3));
        // Without a function each item's effective boolean value is tested: 1 and 2 pass, 0 stops
        // the scan, and the later 3 is never reached.
        assertEquals(List.of("1", "2"), strings(call("leading", items)));
        assertEquals(List.of("1"), strings(call("leading", items,
                function(s -> BooleanValue.get(((Item) s).getStringValue().equals("1"))))));
    }

    @Test
    void indexMapsEachKeyToItsItems() throws XPathException {
        // Each item yields two keys, its first letter and "all". The three items therefore produce
        // the keys a, b and all.
        Function initial = function(s -> seq(new StringValue(((Item) s).getStringValue().substring(0, 1)),
                new StringValue("all")));
        MapItem index = (MapItem) call("index", seq(new StringValue("ab"), new StringValue("ac"), new StringValue("b")), initial);
        assertEquals(3, index.size());
        // An untyped "a" finds the string key "a", and items keep input order under each key.
        assertEquals(List.of("ab", "ac"), strings(index.get(new UntypedAtomicValue("a"))));
        assertEquals(List.of("ab", "ac", "b"), strings(index.get(new StringValue("all"))));
    }

    @Test
    void keyMapGivesTheKeysIndexWithinTheRange() throws XPathException {
        NodeInfo doc = parse("<r><i>b</i><i>a</i><i>c</i><i>b</i></r>");
        // Key k matches i elements and uses the element itself as the key value, so the values are
        // b, a, c and b.
        context.getController().getKeyManager().addKeyDefinition(new StructuredQName("", "", "k"),
                new KeyDefinition(new NameTest(Type.ELEMENT, "", "i", config.getNamePool()), new ContextItemExpression()));
        // Empty bounds return every distinct key value, and b maps to both b elements.
        MapItem all = (MapItem) call("key-map", new StringValue("k"), doc, EmptySequence.getInstance(), EmptySequence.getInstance());
        assertEquals(3, all.size());
        assertEquals(List.of("b", "b"), strings(all.get(new StringValue("b"))));
        // The EQName Q{}k names the same key; the bounds b to c keep b and c and exclude a.
        MapItem range = (MapItem) call("key-map", new StringValue("Q{}k"), doc, new StringValue("b"), new StringValue("c"));
        assertEquals(2, range.size());
        assertNull(range.get(new StringValue("a")));
        // An undefined key name gives XTDE1260.
        assertEquals("XTDE1260", code(assertThrows(XPathException.class, () -> call("key-map", new StringValue("nokey"),
                doc, EmptySequence.getInstance(), EmptySequence.getInstance()))));
    }

    @Test
    void lastModifiedReadsTheFileTime() throws Exception {
        File file = File.createTempFile("modified", ".xml");
        file.deleteOnExit();
        Files.setLastModifiedTime(file.toPath(), FileTime.from(Instant.parse("2020-01-02T03:04:05Z")));
        // The file time is returned as an xs:dateTime in UTC, written with a Z suffix.
        assertEquals("2020-01-02T03:04:05Z", call("last-modified", new StringValue(file.toURI().toString())).head().getStringValue());
        assertNull(call("last-modified", EmptySequence.getInstance()).head());
        // An empty argument gives an empty result, and a missing file gives FODC0002.
        assertEquals("FODC0002", code(assertThrows(XPathException.class,
                () -> call("last-modified", new StringValue(file.toURI() + ".missing")))));
    }

    @Test
    void messageCountCountsByErrorCode() throws XPathException {
        StructuredQName code = new StructuredQName("err", "urn:err", "E1");
        context.getController().incrementMessageCounter(code);
        context.getController().incrementMessageCounter(code);
        context.getController().incrementMessageCounter(new StructuredQName("", "", "other"));
        // Matching uses namespace and local name, so the prefix x still finds the two err:E1
        // counts.
        assertEquals("2", call("message-count", new QNameValue("x", "urn:err", "E1")).head().getStringValue());
        // An empty argument returns the total over all codes: 2 plus 1.
        assertEquals("3", call("message-count", EmptySequence.getInstance()).head().getStringValue());
    }

    @Test
    void functionAnnotationsAndArrayMember() throws XPathException {
        Annotation a = new Annotation(new StructuredQName("", "urn:a", "cached"));
        a.addAnnotationParameter(new Int64Value(5));
        MapItem map = (MapItem) call("function-annotations", function(s -> s, a)).head();
        assertEquals("cached", ((QNameValue) map.get(new StringValue("name"))).getStructuredQName().getLocalPart());
        // The map holds the annotation's QName under "name" and its parameters under "params".
        assertEquals(List.of("5"), strings(map.get(new StringValue("params"))));

        Sequence member = call("array-member", seq(new Int64Value(1), new Int64Value(2)));
        // array-member returns an ObjectValue wrapping the member sequence itself.
        assertEquals(List.of("1", "2"), strings((Sequence) ((ObjectValue<?>) member.head()).getObject()));
    }

    @Test
    void evalBindsItsArgumentsToTheVariablesOfThePreparedExpression() throws XPathException {
        IndependentContext env = new XPathEvaluator(config).getStaticContext();
        XPathVariable p1 = env.declareVariable("", "p1");
        XPathVariable p2 = env.declareVariable("", "p2");
        // $p2, as the host's compiler would have made it
        Evaluate.PreparedExpression expr = new Evaluate.PreparedExpression(
                new XPathExpression(env, new LocalVariableReference(p2)), new XPathVariable[]{p1, p2});
        ObjectValue<Evaluate.PreparedExpression> prepared = new ObjectValue<>(expr);
        // Arguments after the prepared expression bind positionally to p1 and p2, so the
        // expression $p2 yields "b".
        assertEquals(List.of("b"), strings(call("eval", prepared, new StringValue("a"), new StringValue("b"))));
        // With only one argument, p2 gets no value and the result is empty.
        assertEquals(List.of(), strings(call("eval", prepared, new StringValue("a"))));
    }

    @Test
    void functionsThatCompileTextHandItToTheHostsCompiler() throws XPathException {
        NodeInfo doc = parse("<e xmlns:p='urn:p'>p:f()</e>");
        NodeInfo e = doc.iterateAxis(AxisInfo.CHILD).next();
        StringValue text = new StringValue("1 + $p1");
        for (Sequence[] args : List.of(new Sequence[]{text}, new Sequence[]{text, e})) {
            // Both arities of expression must fail with a message that quotes the expression text.
            assertTrue(assertThrows(XPathException.class, () -> call("expression", args)).getMessage().contains("1 + $p1"));
        }
        assertTrue(assertThrows(XPathException.class, () -> call("evaluate", text, new Int64Value(1)))
                .getMessage().contains("XPath compiler"));
        // evaluate-node compiles the element's text, so its message quotes "p:f()".
        assertTrue(assertThrows(XPathException.class, () -> call("evaluate-node", e)).getMessage().contains("p:f()"));
        assertTrue(assertThrows(XPathException.class, () -> call("parse-XPath", text, new StringValue("3.1"), e))
                .getMessage().contains("XPath parser"));
        assertTrue(assertThrows(XPathException.class, () -> call("compile-XPath", text, e, EmptySequence.getInstance()))
                .getMessage().contains("XPath compiler"));
        assertTrue(assertThrows(XPathException.class, () -> call("compile-query", new StringValue("<q/>")))
                .getMessage().contains("XQuery compiler"));
        assertTrue(assertThrows(XPathException.class, () -> call("compile-stylesheet", doc))
                .getMessage().contains("XSLT compiler"));
        // Empty input returns empty from query and evaluate-node without the compiler ever being
        // asked.
        assertNull(call("query", EmptySequence.getInstance()).head());
        assertNull(call("evaluate-node", EmptySequence.getInstance()).head());
    }
}
