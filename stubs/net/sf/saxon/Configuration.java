/* Stand-in for the host engine's Configuration, with only the members this project calls.
 * No licence is ever granted here. It holds no schema: the enterprise configuration adds one. */
package net.sf.saxon;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.DocumentNumberAllocator;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.z.IntPredicate;

public class Configuration {

    public static final int XML10 = 10;
    public static final int XSLT = 50;
    public static final int XQUERY = 51;

    private final NamePool namePool = new NamePool();
    private final DocumentNumberAllocator documentNumberAllocator = new DocumentNumberAllocator();
    private final ConversionRules conversionRules = new ConversionRules();
    private final TypeHierarchy typeHierarchy = new TypeHierarchy();
    private final Optimizer optimizer = new Optimizer();
    private final Map<String, Boolean> booleanProperties = new HashMap<>();
    private final ParseOptions parseOptions = new ParseOptions();

    public NamePool getNamePool() {
        return namePool;
    }

    public DocumentNumberAllocator getDocumentNumberAllocator() {
        return documentNumberAllocator;
    }

    public ConversionRules getConversionRules() {
        return conversionRules;
    }

    /** A context for conversions and comparisons made outside any query. */
    public XPathContext getConversionContext() {
        return new XPathContextMajor(new Controller(this));
    }

    public ContextItemStaticInfo makeContextItemStaticInfo(ItemType itemType, boolean maybeUndefined) {
        return new ContextItemStaticInfo(itemType, maybeUndefined);
    }

    /** The default options for parsing source documents. */
    public ParseOptions getParseOptions() {
        return parseOptions;
    }

    /** Forbids additions to the schema components of a namespace; this configuration holds no schema to add to. */
    public void sealNamespace(String namespace) {
    }

    public TypeHierarchy getTypeHierarchy() {
        return typeHierarchy;
    }

    /** The collation with the given URI, or null if it is not known: only the codepoint collation is. */
    public StringCollator getCollation(String collationURI) {
        // Saxon's Configuration also recognises other standard collation URIs, such as the HTML
        // ASCII case-insensitive collation, for which this stub gives null.
        return CodepointCollator.URI.equals(collationURI) ? CodepointCollator.getInstance() : null;
    }

    /** Tests whether a codepoint is a character allowed in XML 1.0. */
    public IntPredicate getValidCharacterChecker() {
        // Characters are always checked against the XML 1.0 rule here. Saxon's Configuration
        // returns the XML 1.1 checker when it is set to XML 1.1.
        return c -> c == 0x9 || c == 0xA || c == 0xD || c >= 0x20 && c <= 0xD7FF || c >= 0xE000 && c <= 0xFFFD
                || c >= 0x10000 && c <= 0x10FFFF;
    }

    /** Stripping type annotations needs no validator; schema validation is not part of the stand-in. */
    public SequenceReceiver getElementValidator(SequenceReceiver receiver, ParseOptions options, Location location)
            throws XPathException {
        if (options.getSchemaValidationMode() != ParseOptions.STRIP) {
            throw new XPathException("Schema validation is not part of the host stand-in");
        }
        return receiver;
    }

    public Receiver getDocumentValidator(Receiver receiver, String systemId, ParseOptions options, Location location)
            throws XPathException {
        if (options.getSchemaValidationMode() != ParseOptions.STRIP) {
            throw new XPathException("Schema validation is not part of the host stand-in");
        }
        return receiver;
    }

    public SerializerFactory getSerializerFactory() {
        // Each call makes a new factory, so settings made on one factory are not seen by the next
        // caller. Saxon's Configuration keeps and returns a single serializer factory.
        return new SerializerFactory();
    }

    public Optimizer obtainOptimizer() {
        return optimizer;
    }

    public void setBooleanProperty(String name, boolean value) {
        booleanProperties.put(name, value);
    }

    /** The value of a configuration feature; false if it was never set. */
    public boolean getBooleanProperty(String name) {
        return booleanProperties.getOrDefault(name, false);
    }

    /** The schema as a function item, or null: this configuration holds no schema. */
    public Function getSchemaAsFunctionItem() {
        return null;
    }

    /** A schema component as a function item, or null: this configuration holds no schema. */
    public Function getSchemaComponentAsFunctionItem(String kind, QNameValue name) {
        return null;
    }

    /** Validates an attribute against its global declaration; this configuration is not schema-aware. */
    public SimpleType validateAttribute(StructuredQName name, CharSequence value, int validation) throws XPathException {
        throw new XPathException("Schema validation is not part of the host stand-in");
    }

    /** Licensed features are not available under this stand-in. */
    public boolean isLicensedFeature(int feature) {
        return false;
    }

    public String getEditionCode() {
        return "HE";
    }

    /** The XSD version, 10 for 1.0 or 11 for 1.1. */
    public int getXsdVersion() {
        return 10;
    }

    /** The global element declaration with a given name, or null: this configuration holds none. */
    public SchemaComponent getElementDeclaration(int fingerprint) {
        return null;
    }

    /** The global attribute declaration with a given name, or null: this configuration holds none. */
    public SchemaComponent getAttributeDeclaration(StructuredQName name) {
        return null;
    }

    /** The type with a given name, or null; this configuration knows the built-in types only. */
    public SchemaType getSchemaType(StructuredQName name) {
        int fp = namePool.allocateFingerprint(name.getURI(), name.getLocalPart());
        return fp < 1024 ? BuiltInType.getSchemaType(fp) : null;
    }

    /** Checks that a type is derived from another, or is the same; anything is derived from xs:anyType. */
    public void checkTypeDerivationIsOK(SchemaType derived, SchemaType base, int block) throws SchemaException {
        int relation = typeHierarchy.schemaTypeRelationship(base, derived);
        if (base.getFingerprint() != StandardNames.XS_ANY_TYPE && relation != TypeHierarchy.SAME_TYPE && relation != TypeHierarchy.SUBSUMES) {
            throw new SchemaException("Type " + derived.getDescription() + " is not validly derived from type "
                    + base.getDescription());
        }
    }
}
