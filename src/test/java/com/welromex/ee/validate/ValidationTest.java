/*
 * Exercises streaming schema validation end to end against the example's order schema, plus
 * declarations that some tests add. validate pushes a document through a namespace-aware SAX
 * parser into a start-tag buffer, then a validation stack, then an assertion tree builder. A
 * recording sink turns each passed-on event into a short string in events, so tests can check both
 * the messages and the chosen type annotations. Errors reach an invalidity handler: the collector
 * by default, or a report generator. Each validate call builds a fresh stack and context, while
 * the configuration, pipeline and parse options persist across calls within a test. Other tests
 * drive schema element and attribute tests and key and keyref watches directly.
 */
package com.welromex.ee.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.Assertion;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.KeyRef;
import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.Unique;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;
import com.welromex.example.Main;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.UnfailingErrorListener;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathStaticContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.NodeVectorTree;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class ValidationTest {

    /**
     * Declares the xsi prefix for the tests that use xsi:type and xsi:nil.
     */
    private static final String XSI = " xmlns:xsi='" + StandardNames.XSI + "'";

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();
    private final PipelineConfiguration pipe = new PipelineConfiguration(config);
    private final List<String> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    /** The events passed on by validation, as name:type, @name=value:type, > for startContent, or a comment. */
    private final List<String> events = new ArrayList<>();
    /**
     * Stores only each failure's message in errors. endReporting returns null, so the verdict
     * comes from validate's own return value.
     */
    private final InvalidityHandler collector = new InvalidityHandler() {
        public void startReporting(String systemId) {
        }

        public void reportInvalidity(Invalidity failure) {
            errors.add(failure.getMessage());
        }

        public Sequence endReporting() {
            return null;
        }
    };
    private ValidationStack stack;
    private ValidationContext context;

    /**
     * Every new configuration starts with the order schema's declarations. Later tests add more
     * declarations to the same super schema.
     */
    ValidationTest() throws XPathException {
        Main.declareOrderSchema(config);
    }

    /**
     * Builds a name with an empty prefix, since only the URI and local part matter to these tests.
     */
    private static StructuredQName name(String uri, String local) {
        return new StructuredQName("", uri, local);
    }

    /** Validates a document as the example does; returns the verdict. */
    private String validate(String xml, int mode, InvalidityHandler handler) throws Exception {
        // Clears the lists so each call's results stand alone. warnings is not cleared here.
        errors.clear();
        events.clear();
        // The recording sink keeps four kinds of event: element starts as name:type, attributes as
        // @name=value:type, startContent as ">", and comments as trimmed text. All other events
        // are not recorded.
        AssertionTreeBuilder tee = new AssertionTreeBuilder(new Sink(pipe) {
            public void startElement(NodeName name, SchemaType type, Location location, int properties) {
                events.add(name.getDisplayName() + ":" + type.getDescription());
            }

            public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties) {
                events.add("@" + name.getDisplayName() + "=" + value + ":" + type.getDescription());
            }

            public void startContent() {
                events.add(">");
            }

            public void comment(CharSequence content, Location location, int properties) {
                events.add(content.toString().trim());
            }
        });
        // The builder is registered as a pipeline component keyed by its class name before the
        // stack that writes to it is created.
        pipe.setComponent(AssertionTreeBuilder.class.getName(), tee);
        // The tests show the mode's effect. With 1, an undeclared root is an error ("<list/>"
        // below); with 2, undeclared elements get anyType and no error.
        stack = new ValidationStack(tee, mode, null);
        context = new ValidationContext(config.getConversionRules());
        context.setInvalidityHandler(handler == null ? collector : handler);
        // The context takes the pipeline's controller at this point. A controller set on the
        // pipeline before validate is called is therefore the one validation uses.
        context.setController(pipe.getController());
        stack.setValidationContext(context);
        // The system id given here matches the one passed to SAXSender.
        context.startValidation("doc.xml");
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness is needed so that xsi attributes and the urn: wildcards see real
        // namespace URIs.
        factory.setNamespaceAware(true);
        try {
            factory.newSAXParser().parse(new InputSource(new StringReader(xml)),
                    new Main.SAXSender(new StartTagBufferEE(stack), "doc.xml"));
            return "valid";
        } catch (SAXException e) {
            return e.getException().getMessage();
        }
    }

    @Test
    void streamingValidationWithXsiTypeAndNil() throws Exception {
        // xsi:type='special-item' switches the item to a type that allows discount. The expected
        // events include currency=EUR although the document has no currency attribute.
        assertEquals("valid", validate("<order id='o1'" + XSI + "><item sku='a' xsi:type='special-item' discount='1'>" +
                "<price>3</price><note xsi:nil='true'/></item></order>", 1, null));
        assertTrue(events.containsAll(List.of("order:order-type", "@currency=EUR:xs:string", "item:special-item",
                "@discount=1:xs:decimal", "price:price-type")));
        // Two faults: xs:string is not derived from item-type, and a nilled note has text. Both
        // are collected before the verdict counts them.
        assertEquals("Two validation errors were reported", validate("<order id='o1'" + XSI + "><item sku='a' " +
                "xsi:type='xs:string' xmlns:xs='" + StandardNames.XS + "'><price>3</price></item><item sku='b'>" +
                "<price>3</price><note xsi:nil='true'>x</note></item></order>", 1, null));
        assertEquals(List.of("The xsi:type of <item> is not allowed: Type xs:string is not validly derived from type item-type",
                "No character content is allowed when xsi:nil is true"), errors);
    }

    @Test
    void contentModelsAndSimpleContent() throws Exception {
        // Validation carries on after each fault, giving four messages in document order: note
        // before item, price with too many fraction digits, x inside item, and text inside order.
        validate("<order id='o1'><note/><item sku='a'><price>1.234</price><x/></item>text</order>", 1, null);
        assertEquals(List.of("Element <note> is not allowed here in the content of element <order>; expected <item>",
                "The content of element <price> is not valid: The value \"1.234\" does not satisfy the fractionDigits " +
                        "facet of type price-type",
                "Element <x> is not allowed here in the content of element <item>",
                "Text is not allowed in the element-only content of element <order>"), errors);
        // An item with no price is reported as incomplete, naming the element it still expected.
        validate("<order id='o1'><item sku='a'/></order>", 1, null);
        assertEquals(List.of("The content of element <item> is incomplete; expected <price>"), errors);
    }

    @Test
    void laxValidationOfUndeclaredElements() throws Exception {
        // The undeclared list gets anyType in mode 2. Its qty attribute still finds a global
        // declaration and is typed xs:positiveInteger, while the undeclared n stays untypedAtomic.
        assertEquals("valid", validate("<list qty='3' n='x'><item sku='a'><price>1</price></item></list>", 2, null));
        assertTrue(events.containsAll(List.of("list:anyType", "@qty=3:xs:positiveInteger", "@n=x:xs:untypedAtomic",
                "item:item-type")));
        // An invalid qty is reported and still passed on, annotated untypedAtomic.
        validate("<list qty='x'/>", 2, null);
        assertEquals(List.of("The value \"x\" is not a valid xs:positiveInteger"), errors);
        assertTrue(events.contains("@qty=x:xs:untypedAtomic"));
        assertEquals("One validation error was reported", validate("<list/>", 1, null));
        assertEquals(List.of("No element declaration is available for <list>"), errors);
    }

    /** A type t with uses a, b (xs:ID), n (xs:NOTATION), f (fixed 5), r (required), d (default x), p (prohibited); attributes in
     * other namespaces, lax; then wildcards in urn:s (strict), urn:l (lax), urn:k (skip); and a global {urn:s}g. */
    private void declareWildcardType() throws XPathException {
        AttributeGroupDecl attributes = new AttributeGroupDecl(config);
        // In each spec, the first letter is the attribute name and the digits after the colon are
        // parsed as the type fingerprint for its TypeReference. The first letter also decides
        // required, prohibited or optional, the default "x" and the fixed value 5.
        for (String spec : List.of("a:560", "b:560", "n:531", "f:533", "r:513", "d:513", "p:513")) {
            AttributeDecl decl = new AttributeDecl(config, name("", spec.substring(0, 1)), false);
            decl.setTypeReference(new TypeReference(Integer.parseInt(spec.substring(2)), config, null));
            AttributeUse use = new AttributeUse(config);
            use.setTargetComponentName(decl.getComponentName());
            use.setTarget(decl);
            attributes.addAttributeUse(use);
            use.setUse(spec.startsWith("r") ? AttributeUse.REQUIRED : spec.startsWith("p") ? AttributeUse.PROHIBITED
                    : AttributeUse.OPTIONAL);
            use.setDefaultValue(spec.startsWith("d") ? "x" : null);
            use.setFixedValue(spec.startsWith("f") ? new Int64Value(5) : null);
        }
        AttributeWildcard anyAttribute = new AttributeWildcard(config);
        // Going by the expected errors, this wildcard rejects no-namespace attributes such as p
        // and takes o:x laxly.
        anyAttribute.getWildcard().setNamespaceConstraint(true, Set.of(""));
        anyAttribute.getWildcard().setProcessContents("lax");
        attributes.setAttributeWildcard(anyAttribute);
        List<Particle> particles = new ArrayList<>();
        // One element wildcard each for urn:s, urn:l and urn:k, with strict, lax and skip
        // processing. maxOccurs -1 lets the urn:s particle take both s:g and s:h.
        for (String spec : List.of("s:strict", "l:lax", "k:skip")) {
            Wildcard wildcard = new Wildcard();
            wildcard.setNamespaceConstraint(false, Set.of("urn:" + spec.charAt(0)));
            wildcard.setProcessContents(spec.substring(2));
            Particle particle = new Particle(wildcard);
            particle.setMaxOccurs(-1);
            particles.add(particle);
        }
        UserComplexType type = new UserComplexType(config, name("", "t"), AnyType.getInstance());
        type.setAttributeGroup(attributes);
        type.setContentModel(new ModelGroup(particles));
        // Global declarations for e, of type t, and for {urn:s}g, an integer. The strict wildcard
        // finds a declaration for s:g but none for s:h.
        config.getSuperSchema().addElementDecl(element(name("", "e"), type));
        config.getSuperSchema().addElementDecl(element(name("urn:s", "g"), BuiltInAtomicType.INTEGER));
    }

    private ElementDecl element(StructuredQName name, SchemaType type) {
        // The type reference carries the type's fingerprint and has its target set to the given
        // type object.
        ElementDecl decl = new ElementDecl(config, name);
        TypeReference reference = new TypeReference(type.getFingerprint(), config, null);
        reference.setTarget(type);
        decl.setTypeReference(reference);
        return decl;
    }

    @Test
    void attributesAndWildcards() throws Exception {
        declareWildcardType();
        validate("<e a='i1' b='i2' n='p:q' f=' 05 ' p='1' xmlns:o='urn:o' o:x='1' xmlns:s='urn:s' xmlns:l='urn:l' " +
                "xmlns:k='urn:k'><s:g>7</s:g><s:h/><l:h><l:i/></l:h><k:h><any/></k:h></e>", 1, null);
        // The first ID attribute, a, is accepted; b is the second. f=' 05 ' meets fixed 5 after
        // whitespace handling, but it is passed on unnormalized as " 05 ". Lax l:h and skip k:h,
        // with their children, get anyType without errors.
        assertEquals(List.of("At e/@b: Element has more than one ID attribute",
                "Cannot validate against type xs:NOTATION (only against a subtype defining an enumeration of values)",
                "At e/@p: Attribute @p is not allowed on element <e>. The wildcard does not allow no namespace",
                "Required attribute @r is missing on element <e>",
                "In content of element <e>: No element declaration found for element <s:h>"), errors);
        assertTrue(events.containsAll(List.of("@f= 05 :xs:integer", "@o:x=1:xs:untypedAtomic", "@d=x:xs:string",
                "s:g:xs:integer", "s:h:anyType", "l:h:anyType", "l:i:anyType", "k:h:anyType", "any:anyType")));
        // The default attribute d is sent before startContent, like the attributes actually
        // present.
        assertTrue(events.indexOf("@d=x:xs:string") < events.indexOf(">"));
    }

    @Test
    void errorCommentsWaitForTheEndOfTheStartTag() throws Exception {
        // This option makes the stack emit comments after errors. The start tag is buffered, so
        // its error comments come only after ">".
        pipe.getParseOptions().setAddCommentsAfterValidationErrors(true);
        validate("<order id='o1'><item colour='x'><price>1</price></item></order>", 1, null);
        int item = events.indexOf("item:item-type");
        // The disallowed colour attribute still passes on as untypedAtomic. Both start-tag errors
        // follow the start content.
        assertEquals(List.of("@colour=x:xs:untypedAtomic", ">",
                "VALIDATION ERROR: At item/@colour: Attribute @colour is not allowed on element <item>",
                "VALIDATION ERROR: Required attribute @sku is missing on element <item>"), events.subList(item + 1, item + 5));
    }

    @Test
    void validationReport() throws Exception {
        // The report generator is the invalidity handler for this call, and it writes its report
        // as a DOM tree.
        Main.TreeWriter tree = new Main.TreeWriter(pipe);
        InvalidityReportGeneratorEE reporter = new InvalidityReportGeneratorEE(config, tree);
        reporter.setSchemaName("orders");
        validate("<order id='o1'>\n<item sku='a' qty='0'><price>1</price></item></order>", 1, reporter);
        Element report = tree.getDOMDocumentNode().getDocumentElement();
        assertEquals("validation-report", report.getLocalName());
        Element error = (Element) report.getElementsByTagNameNS("*", "error").item(0);
        assertEquals("At item/@qty: The value \"0\" is not a valid xs:positiveInteger", error.getTextContent());
        assertEquals("2", error.getAttribute("line"));
        assertEquals("cvc-complex-type.3", error.getAttribute("constraint"));
        assertEquals("1", ((Element) report.getElementsByTagNameNS("*", "results").item(0)).getAttribute("errors"));
        assertEquals("orders", ((Element) report.getElementsByTagNameNS("*", "schema").item(0)).getAttribute("file"));
        assertEquals(1, reporter.getErrorCount());
    }

    @Test
    void coverageStatistics() throws Exception {
        Main.TreeWriter tree = new Main.TreeWriter(pipe);
        // The statistics recipient is set on the pipeline's parse options, which validation reads;
        // the counts are written into the DOM tree.
        pipe.getParseOptions().setValidationStatisticsRecipient(new StatisticsReporter(tree));
        validate("<order id='o1' xmlns:o='urn:o' o:x='1'><item sku='a'><price>1</price></item>" +
                "<item sku='b'><price>2</price></item><o:gift/></order>", 1, null);
        Map<String, String> counts = new java.util.HashMap<>();
        Document document = tree.getDOMDocumentNode();
        for (int i = 0; i < document.getElementsByTagName("component").getLength(); i++) {
            Element c = (Element) document.getElementsByTagName("component").item(i);
            counts.put(c.getAttribute("kind") + " " + c.getAttribute("name"), c.getAttribute("count"));
        }
        // Counts are per component use: two items give two uses each of item, item-type, price,
        // price-type and string (through sku). The map must match exactly, so o:x and o:gift add
        // no entry.
        assertEquals(Map.of("element order", "1", "complexType order-type", "1", "simpleType ID", "1",
                "element item", "2", "complexType item-type", "2", "simpleType string", "2", "element price", "2",
                "simpleType price-type", "2"), counts);
    }

    @Test
    void assertionsStopAtTheHostXPath() throws Exception {
        // A type with empty content and one assertion. The controller is set on the pipeline
        // before validate, so validation picks it up and warnings reach the listener.
        UserComplexType type = new UserComplexType(config, name("", "range-type"), AnyType.getInstance());
        type.setContentModel(new ModelGroup(List.of()));
        XPathStaticContext env = new XPathStaticContext(config, null, "", null);
        type.addAssertion(new Assertion(config, new XPathExpression(env, "@min le @max"), null, Map.of(), "@min le @max"));
        config.getSuperSchema().addElementDecl(element(name("", "range"), type));
        pipe.setController(new Controller(config));
        pipe.getController().setErrorListener(new UnfailingErrorListener() {
            public void warning(XPathException e) {
                warnings.add(e.getMessage());
            }
        });
        // Each of the two range elements fails its assertion once and gives one warning that the
        // test cannot be evaluated.
        validate("<list><range/><range/></list>", 2, null);
        assertEquals(List.of("Element range does not satisfy assertion @min le @max",
                "Element range does not satisfy assertion @min le @max"), errors);
        assertEquals(List.of("The host engine's stand-in compiles no XPath, so it cannot evaluate @min le @max",
                "The host engine's stand-in compiles no XPath, so it cannot evaluate @min le @max"), warnings);
    }

    @Test
    void schemaElementAndAttributeTests() throws Exception {
        // t2 is derived from t. member and the abstract element both take head as their
        // substitution group head.
        UserComplexType t = new UserComplexType(config, name("", "t"), AnyType.getInstance());
        UserComplexType t2 = new UserComplexType(config, name("", "t2"), t);
        ElementDecl head = element(name("", "head"), t);
        ElementDecl member = element(name("", "member"), t2);
        ElementDecl abstractMember = element(name("", "abstract"), t2);
        abstractMember.setAbstract(true);
        member.setSubstitutionGroupHead(head);
        abstractMember.setSubstitutionGroupHead(head);
        SchemaElementTest test = new SchemaElementTest(head);
        // The head test matches head with any prefix, and member by coded name with type t2. It
        // rejects member annotated anyType, the abstract element, and the attribute node kind.
        assertTrue(test.matches(Type.ELEMENT, new FingerprintedQName("p", "", "head"), t));
        assertTrue(test.matches(Type.ELEMENT, new CodedName(member.getFingerprint(), "", config.getNamePool()), t2));
        assertFalse(test.matches(Type.ELEMENT, new FingerprintedQName("", "", "member"), AnyType.getInstance()));
        assertFalse(test.matches(Type.ELEMENT, new FingerprintedQName("", "", "abstract"), t2));
        assertFalse(test.matches(Type.ATTRIBUTE, new FingerprintedQName("", "", "head"), t));
        // A one-element tree whose element is named any and annotated anyType.
        TinyBuilder builder = new TinyBuilder(pipe);
        builder.startElement(new FingerprintedQName("", "", "any"), AnyType.getInstance(), null, 0);
        builder.endElement();
        assertTrue(new SchemaElementTest(element(name("", "any"), AnyType.getInstance())).matchesNode(builder.getCurrentRoot()));
        assertFalse(test.matchesNode(builder.getCurrentRoot()));
        // The matcher built for the tree also rejects node number 0.
        assertFalse(test.getMatcher((NodeVectorTree) builder.getCurrentRoot().getTreeInfo()).matches(0));

        // qty is the order schema's global attribute declaration. It matches only a no-namespace
        // qty annotated xs:positiveInteger; plain integer or another namespace fails.
        SchemaAttributeTest qty = new SchemaAttributeTest(config.getSuperSchema().getAttributeDecl(name("", "qty")));
        assertTrue(qty.matches(Type.ATTRIBUTE, new FingerprintedQName("", "", "qty"), BuiltInAtomicType.POSITIVE_INTEGER));
        assertFalse(qty.matches(Type.ATTRIBUTE, new FingerprintedQName("", "", "qty"), BuiltInAtomicType.INTEGER));
        assertFalse(qty.matches(Type.ATTRIBUTE, new FingerprintedQName("", "urn:o", "qty"), BuiltInAtomicType.POSITIVE_INTEGER));
        assertEquals("schema-attribute(Q{}qty)", qty.toString());
        // Both schema-element and schema-attribute tests report a default priority of 0.25.
        assertEquals(0.25, qty.getDefaultPriority());
        assertEquals(0.25, test.getDefaultPriority());
    }

    @Test
    void keyrefCheck() throws Exception {
        // These watches are driven directly, with no stack or parser, reporting through a fresh
        // context to the collector.
        context = new ValidationContext(config.getConversionRules());
        context.setInvalidityHandler(collector);
        ConstraintChecker checker = new ConstraintChecker(context);
        IdentityConstraint key = new Unique();
        key.setName("k");
        KeyRef keyRef = new KeyRef();
        keyRef.setName("r");
        keyRef.setReferencedKey(key);
        SelectorWatch keys = new SelectorWatch(checker, key);
        RefSelectorWatch refs = new RefSelectorWatch(checker, keyRef);
        Location location = new ExplicitLocation("doc.xml", 3, 1);
        // Keys A1, B2, B2: the repeated B2 is reported as a duplicate at once, so it is the first
        // error.
        for (String value : List.of("A1", "B2", "B2")) {
            keys.notifyActualKey(new AtomicSequence[]{new StringValue(value)}, location);
        }
        // References A1, B2, Z9, Z9: A1 finds one key, B2 finds two entries, and Z9 finds none.
        for (String value : List.of("A1", "B2", "Z9", "Z9")) {
            refs.notifyActualKey(new AtomicSequence[]{new StringValue(value)}, location);
        }
        // Closing the reference watch reports the references that found several keys or none.
        // Their order is not fixed, so they are compared as a set.
        refs.close();
        assertEquals("Duplicate value for \"k\": B2", errors.get(0));
        assertEquals(Set.of("More than one referenced value found for keyRef \"r\": B2",
                "No referenced value found for keyRef \"r\": Z9"), Set.copyOf(errors.subList(1, 3)));
        // The duplicate Z9 references give a single error, so the total is three.
        assertEquals(3, context.getErrorCount());
    }
}
