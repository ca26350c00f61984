/*
 * Tests hand-built schema components against the super schema of an EnterpriseConfiguration:
 * attribute uses, type references, element particles with substitution groups, wildcards, type
 * alternatives, digit facets and assertion facets. Components are added to the shared
 * PreparedSchema, resolved through fixup and checked through validate on one SchemaCompiler, which
 * collects error messages. Each test ends by comparing that whole list, so the order of the
 * failing calls in a test fixes the order of the messages. The later tests check how components
 * serialize through SchemaModelSerializer, how they answer as function items keyed by property
 * name, and how an assertion's XPath gets its documents and collections.
 */
package com.welromex.ee.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;
import com.welromex.ee.validate.ValidationContext;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.functions.CollectionFn;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathStaticContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

import org.junit.jupiter.api.Test;

class SchemaComponentsTest {

    /**
     * A fresh configuration, schema and compiler per test method, so declarations and collected
     * errors do not carry over between tests.
     */
    private final EnterpriseConfiguration config = new EnterpriseConfiguration();
    private final PreparedSchema schema = config.getSuperSchema();
    private final SchemaCompiler compiler = new SchemaCompiler(config, schema);

    private static StructuredQName name(String local) {
        return new StructuredQName("", "", local);
    }

    private TypeReference reference(String local) {
        // A reference to a no-namespace name by its fingerprint; it stays unresolved until a type
        // of that name is in the schema and the reference is resolved.
        return new TypeReference(config.getNamePool().allocateFingerprint("", local), config, null);
    }

    private AttributeUse use(String attribute) {
        AttributeUse use = new AttributeUse(config);
        use.setTargetComponentName(name(attribute));
        return use;
    }

    private AttributeDecl attribute(String local, int typeFingerprint) {
        AttributeDecl decl = new AttributeDecl(config, name(local), true);
        decl.setTypeReference(new TypeReference(typeFingerprint, config, null));
        // Registers the declaration in the schema so that attribute uses naming it can find it
        // during fixup.
        schema.addAttributeDecl(decl);
        return decl;
    }

    private static Sequence call(Function function, String key) throws XPathException {
        // Calls a one-argument component function with a property name; these tests pass no
        // dynamic context.
        return function.call(null, new Sequence[]{new StringValue(key)});
    }

    /** Writes the events it receives as compact markup. */
    private static class Markup extends Sink {
        /**
         * Collects the output. Attribute values are written unquoted and end tags without names,
         * which is the form of the expected strings below.
         */
        final StringBuilder text = new StringBuilder();

        Markup() {
            super(new PipelineConfiguration(new EnterpriseConfiguration()));
        }

        public void startElement(NodeName name, SchemaType type, Location location, int properties) {
            text.append('<').append(name.getLocalPart());
        }

        public void namespace(NamespaceBindingSet namespaces, int properties) {
            // Writes each binding in the set as an xmlns attribute with prefix and URI.
            for (NamespaceBinding ns : namespaces) {
                text.append(" xmlns:").append(ns.getPrefix()).append('=').append(ns.getURI());
            }
        }

        public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties) {
            text.append(' ').append(name.getDisplayName()).append('=').append(value);
        }

        public void startContent() {
            text.append('>');
        }

        public void endElement() {
            text.append("</>");
        }
    }

    @Test
    void attributeUses() throws Exception {
        AttributeDecl count = attribute("count", StandardNames.XS_INTEGER);
        AttributeUse fixed = use("count");
        // The fixed value starts as untyped "05"; the checks below compare it as the integer 5
        // under the declaration's xs:integer type.
        fixed.setFixedValue(new UntypedAtomicValue("05"));
        fixed.setUse(AttributeUse.REQUIRED);
        assertTrue(fixed.fixup(compiler));
        assertTrue(fixed.validate(compiler));
        // " 5 " is trimmed and read as the integer 5, equal to 05. "6" is a valid integer but
        // unequal, and "x" is no integer at all, which throws instead of returning false.
        assertTrue(fixed.testFixedValue(" 5 ", null));
        assertFalse(fixed.testFixedValue("6", null));
        assertThrows(ValidationException.class, () -> fixed.testFixedValue("x", null));
        // A required use gives a cardinality of exactly one.
        assertEquals(StaticProperty.ALLOWS_ONE, fixed.getCardinality());
        assertFalse(fixed.isInheritable());
        // Until the use sets its own value, inheritability follows the declaration;
        // setInheritable(0) then overrides it to false.
        count.setInheritable(true);
        assertTrue(fixed.isInheritable());
        fixed.setInheritable(0);
        assertFalse(fixed.isInheritable());
        // A use with no value constraint of its own takes the declaration's default during fixup.
        count.setDefaultValue("1");
        AttributeUse plain = use("count");
        plain.fixup(compiler);
        assertEquals("1", plain.getUnderlyingDefaultValue());

        AttributeUse badDefault = use("count");
        // Surrounding spaces are stripped before the check, as the error message later quotes just
        // "x".
        badDefault.setDefaultValue(" x ");
        assertFalse(badDefault.validate(compiler));
        // Attributes of type xs:ID may have no fixed or default value, so validate fails even
        // though "k1" is a valid ID.
        attribute("key", StandardNames.XS_ID);
        AttributeUse idDefault = use("key");
        idDefault.setDefaultValue("k1");
        assertFalse(idDefault.validate(compiler));
        AttributeUse dangling = use("none");
        // fixup on a use naming no declaration still returns true but records an error; asking for
        // the declaration then throws MissingComponentExceptionImpl.
        assertTrue(dangling.fixup(compiler));
        // The messages come in call order: bad default, ID default, missing declaration.
        assertEquals(List.of("Default value \"x\" does not not conform to the attribute's type: The value \"x\" is " +
                        "not a valid xs:integer", "An attribute of type xs:ID must have no fixed or default value",
                "No attribute declaration named none is present in the schema"), compiler.getErrors());
        assertThrows(MissingComponentExceptionImpl.class, dangling::getAttributeDeclaration);
    }

    @Test
    void referencesAndParticles() throws Exception {
        TypeReference t = reference("t");
        // Unresolved at first, because no type t is in the schema yet.
        assertThrows(MissingComponentException.class, t::getTarget);
        UserComplexType type = new UserComplexType(config, name("t"), AnyType.getInstance());
        UserComplexType subtype = new UserComplexType(config, name("t2"), type);
        // Only t is added here; t2 joins the schema later, before anything resolves a reference to
        // it.
        schema.addType(type);
        t.tryToResolve(compiler);
        assertSame(type, t.getTarget());
        // Built-in names resolve with no schema entry.
        assertSame(BuiltInAtomicType.INTEGER, new TypeReference(StandardNames.XS_INTEGER, config, null).getTarget());
        TypeReference pending = reference("s");
        SimpleTypeDefinition definition = new SimpleTypeDefinition();
        // A reference can point to a definition still being built. It yields the definition until
        // the definition's simple type is set, and the simple type after that.
        pending.setTarget(definition);
        assertSame(definition, pending.getTarget());
        UserAtomicType built = new UserAtomicType(config, name("s"), BuiltInAtomicType.INTEGER);
        definition.setSimpleType(built);
        assertSame(built, pending.getTarget());
        assertTrue(new TypeReference(config.getNamePool().allocateFingerprint("http://ns.welromex.com/anonymous-type", "a1"),
                config, null).isAnonymousType());

        // head has type t; member has type t2, derived from t, and names head as its substitution
        // group head.
        ElementDecl head = new ElementDecl(config, name("head"));
        head.setTypeReference(reference("t"));
        ElementDecl member = new ElementDecl(config, name("member"));
        member.setTypeReference(reference("t2"));
        member.setSubstitutionGroupHead(head);
        schema.addElementDecl(head);
        schema.addType(subtype);
        assertTrue(member.fixup(compiler));
        ElementParticle resolved = new ElementParticle(config, null);
        resolved.setTargetComponentName(name("head"));
        assertTrue(resolved.fixup(compiler));
        assertTrue(resolved.validate(compiler));
        // A particle for head also admits member and gives member's own type t2 for it; a name
        // outside the group gets ALLOWS_ZERO.
        assertSame(subtype, resolved.getElementParticleType(name("member")));
        // Default minOccurs and maxOccurs of 1 give exactly one.
        assertEquals(StaticProperty.ALLOWS_ONE, resolved.getElementParticleCardinality(name("member")));
        assertEquals(StaticProperty.ALLOWS_ZERO, resolved.getElementParticleCardinality(name("other")));
        HashSet<StructuredQName> names = new HashSet<>();
        // Collects the particle's own element together with the members of its substitution group.
        resolved.gatherAllPermittedElements(names, false);
        assertEquals(Set.of(name("head"), name("member")), names);
        // A maxOccurs of -1 means unbounded, as the serialized particle below shows, so 0 to -1
        // gives zero-or-one combined with many.
        assertEquals(StaticProperty.ALLOWS_ZERO_OR_ONE | StaticProperty.ALLOWS_MANY, Particle.computeParticleCardinality(0, -1));

        ElementParticle dangling = new ElementParticle(config, null);
        dangling.setTargetComponentName(name("nothing"));
        // A particle naming no declaration fails to validate and is marked dangling; it adds no
        // message, as the final list shows.
        assertFalse(dangling.validate(compiler));
        assertTrue(dangling.isDangling());
        ElementDecl stray = new ElementDecl(config, name("stray"));
        stray.setTypeReference(new TypeReference(StandardNames.XS_INTEGER, config, null));
        // stray's type xs:integer is not derived from t, so validating head fails with a message
        // naming stray.
        stray.setSubstitutionGroupHead(head);
        assertFalse(head.validate(compiler));

        AttributeWildcard wildcard = new AttributeWildcard(config);
        // processContents accepts only strict, lax or skip.
        wildcard.getWildcard().setProcessContents("loose");
        assertFalse(wildcard.validate(compiler));
        // A type alternative with an XPath test; fixup resolves its type reference to t2.
        TypeAlternative alternative = new TypeAlternative(config, null, "@kind = 'x'");
        alternative.setTypeReference(reference("t2"));
        assertTrue(alternative.fixup(compiler));
        assertSame(subtype, alternative.getSchemaType());
        // Pointing the reference at an unknown name makes the next fixup fail and record an error.
        alternative.setTypeReference(reference("missing"));
        assertFalse(alternative.fixup(compiler));
        assertEquals(List.of("Element stray cannot substitute for head: Type xs:integer is not validly derived from type t",
                "processContents must be strict, lax or skip, not loose",
                "No type named missing is present in the schema"), compiler.getErrors());
    }

    @Test
    void digitsFacets() throws Exception {
        TotalDigitsFacet total = new TotalDigitsFacet();
        // Allows at most five significant digits.
        total.setValue("5");
        // -123.45 has five digits. 0.12340 counts as 1234, four digits, because leading and
        // trailing zeros do not count. 1234.56 has six and fails.
        assertTrue(total.testAtomicValue(new BigDecimalValue(new BigDecimal("-123.45"))));
        assertTrue(total.testAtomicValue(new BigDecimalValue(new BigDecimal("0.12340"))));
        assertFalse(total.testAtomicValue(new BigDecimalValue(new BigDecimal("1234.56"))));
        // Integers count their digits too: 12345 passes and 123456 fails. A string is not numeric
        // and fails.
        assertTrue(total.testAtomicValue(new Int64Value(12345)));
        assertFalse(total.testAtomicValue(new Int64Value(123456)));
        assertFalse(total.testAtomicValue(new StringValue("1")));
        FractionDigitsFacet fraction = new FractionDigitsFacet();
        // Allows at most two digits after the point. Trailing zeros are ignored, so 1.250 passes
        // and 1.255, with three, fails.
        fraction.setValue("2");
        assertTrue(fraction.testAtomicValue(new BigDecimalValue(new BigDecimal("1.250"))));
        assertFalse(fraction.testAtomicValue(new BigDecimalValue(new BigDecimal("1.255"))));
        assertThrows(SchemaException.class, () -> fraction.setValue("two"));

        UserAtomicType price = new UserAtomicType(config, name("price"), BuiltInAtomicType.DECIMAL);
        // The facets are accepted when the base passed in is integer or decimal; xs:string and
        // xs:anySimpleType are rejected with SchemaException.
        total.checkFacetRestriction(price, BuiltInAtomicType.INTEGER, compiler);
        fraction.checkFacetRestriction(price, BuiltInAtomicType.DECIMAL, compiler);
        assertEquals("The totalDigits facet is not allowed on a type derived from the type xs:string",
                assertThrows(SchemaException.class, () -> total.checkFacetRestriction(price, BuiltInAtomicType.STRING,
                        compiler)).getMessage());
        assertThrows(SchemaException.class, () -> total.checkFacetRestriction(price, AnySimpleType.getInstance(), compiler));
        price.addFacet(total);
        // validateContent returns the failure instead of throwing it; its message names the facet
        // and the type.
        assertEquals("The value \"123456\" does not satisfy the totalDigits facet of type price",
                price.validateContent("123456", null, config.getConversionRules()).getMessage());
    }

    @Test
    void exportAndFunctionItems() throws Exception {
        AttributeDecl count = attribute("count", StandardNames.XS_INTEGER);
        AttributeUse use = use("count");
        use.setFixedValue(new UntypedAtomicValue("7"));
        use.validate(compiler);
        Markup out = new Markup();
        // The serializer writes each component into the Markup sink. The test expects references
        // numbered C0, C1, C2 in the order the components are serialized.
        SchemaModelSerializer serializer = new SchemaModelSerializer(out);
        use.serialize(serializer);
        new AttributeWildcard(config).serialize(serializer);
        ElementDecl e = new ElementDecl(config, name("e"));
        ElementParticle particle = new ElementParticle(config, null);
        particle.setReference(e);
        // -1 is written as maxOccurs=unbounded.
        particle.setMaxOccurs(-1);
        particle.serializeParticle(serializer);
        // With no test expression, the alternative is written with test=true().
        TypeAlternative alternative = new TypeAlternative(config, null, null);
        alternative.setTypeReference(new TypeReference(StandardNames.XS_INTEGER, config, null));
        alternative.serialize(serializer);
        TinyBuilder tree = new TinyBuilder(new PipelineConfiguration(config));
        // A one-element tree whose in-scope namespaces give the assertion's static context the
        // prefix p.
        tree.startElement(new net.sf.saxon.om.FingerprintedQName("", "", "r"), AnyType.getInstance(), null, 0);
        tree.namespace(new NamespaceBinding("p", "urn:p"), 0);
        XPathStaticContext env = new XPathStaticContext(config, new InscopeNamespaceResolver(tree.getCurrentRoot()),
                "urn:d", "file:/s.xsd");
        // The assertion is exported with its namespace binding, default namespace and base URI
        // taken from this static context.
        Assertion assertion = new Assertion(config, new XPathExpression(env, "p:a"), null, Map.of(), "p:a");
        assertion.setStaticContext(env);
        AssertionFacet facet = new AssertionFacet(assertion);
        facet.setFixed(true);
        facet.serializeFacet(serializer);
        assertEquals("<attributeUse required=false inheritable=false ref=C0><fixed><item type=xs:integer value=7></></></>" +
                "<attributeWildcard ref=C1></><elementParticle minOccurs=1 maxOccurs=unbounded ref=C2></>" +
                "<alternativeType test=true() type=xs:integer></><assert fixed=true><assertion xmlns:p=urn:p test=p:a " +
                "defaultNamespace=urn:d xml:base=file:/s.xsd></></>", out.text.toString());

        // The use as a function item answers property names; its value constraint is itself a
        // function item with a variety and a value.
        Function constraint = (Function) call(use.getComponentAsFunction(), "value constraint");
        assertEquals("fixed", call(constraint, "variety").head().getStringValue());
        assertEquals(new Int64Value(7).getStringValue(), call(constraint, "value").head().getStringValue());
        assertEquals("Attribute Declaration", call((Function) call(use.getComponentAsFunction(), "attribute declaration"),
                "class").head().getStringValue());
        assertEquals("Wildcard", call(new AttributeWildcard(config).getComponentAsFunction(), "class").head().getStringValue());
        Function test = (Function) call(assertion.getComponentAsFunction(), "test");
        assertEquals("p:a", call(test, "expression").head().getStringValue());
        // namespace bindings is a sequence of function items; the second of them carries the p
        // binding.
        assertEquals("urn:p", call((Function) ((GroundedValue) call(test, "namespace bindings")).itemAt(1), "namespace")
                .head().getStringValue());
        assertEquals("Assertion", call((Function) call(facet.getFacetAsFunctionItem(), "value"), "class").head()
                .getStringValue());
        TotalDigitsFacet total = new TotalDigitsFacet();
        total.setValue("3");
        assertEquals("3", call(total.getFacetAsFunctionItem(), "value").head().getStringValue());
        // An unknown property name gives an empty sequence, whose head is null.
        assertEquals(null, call(alternative.getComponentAsFunction(), "no such property").head());
        assertEquals("Type Alternative", call(alternative.getComponentAsFunction(), "class").head().getStringValue());
    }

    @Test
    void assertionsRunUpToTheHostXPath() throws Exception {
        net.sf.saxon.sxpath.IndependentContext env = new net.sf.saxon.sxpath.IndependentContext(config);
        // The assertion binds the value being checked to the declared variable $value.
        Assertion positive = new Assertion(config, new XPathExpression(env, "$value gt 0"),
                env.declareVariable("", "value"), Map.of(), "$value gt 0");
        positive.setStaticContext(env);
        UserAtomicType type = new UserAtomicType(config, name("positive"), BuiltInAtomicType.INTEGER);
        type.addFacet(new AssertionFacet(positive));
        ValidationContext context = new ValidationContext(config.getConversionRules());
        context.setController(new net.sf.saxon.Controller(config));
        assertEquals("The value \"5\" does not satisfy the assertion facet of type positive",
                type.validateContent("5", null, context).getMessage());
        assertFalse(positive.testSimple(new Int64Value(5), new ConversionRules()));
        assertThrows(UnsupportedOperationException.class, () -> new AssertionFacet(positive).testAtomicValue(new Int64Value(5)));

        TinyBuilder tree = new TinyBuilder(new PipelineConfiguration(config));
        tree.startElement(new net.sf.saxon.om.FingerprintedQName("", "", "r"), AnyType.getInstance(), null, 0);
        // testComplex returns the nodes on which the assertion failed; here the list holds only
        // the element that was passed in.
        List<NodeInfo> offending = positive.testComplex(tree.getCurrentRoot(), null, context);
        assertTrue(offending.size() == 1 && offending.get(0).isSameNodeInfo(tree.getCurrentRoot()));

        XPathDynamicContext dynamic = positive.getCondition().createDynamicContext();
        // Restricts what the assertion's XPath can reach: resolving any document fails with
        // FODC0002, the collection finder knows only the empty collection and throws for other
        // URIs, and the default collection is the empty one.
        Assertion.setDocumentsAndCollections(config, dynamic);
        assertEquals("FODC0002", assertThrows(XPathException.class, () -> dynamic.getURIResolver().resolve("a.xml", null))
                .getErrorCodeQName().getLocalPart());
        assertSame(CollectionFn.EMPTY_COLLECTION, dynamic.getCollectionFinder().findCollection(null,
                CollectionFn.EMPTY_COLLECTION_URI));
        assertThrows(XPathException.class, () -> dynamic.getCollectionFinder().findCollection(null, "urn:c"));
        assertEquals(CollectionFn.EMPTY_COLLECTION_URI,
                dynamic.getXPathContextObject().getController().getDefaultCollection());
    }
}
