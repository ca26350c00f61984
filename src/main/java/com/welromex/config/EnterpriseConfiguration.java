/*
 * Gives the configuration schema awareness. Every global element, attribute and type declaration
 * is looked up in one shared prepared schema. Strict or lax validation of documents and elements
 * is routed through a validation stack wrapped in a start-tag buffer. Both validator methods build
 * that stack through one helper, which also writes the parse options into the receiver's pipeline
 * configuration. Attribute values are checked against their global declarations, schema components
 * can be returned as function items, and validation modes other than strict and lax fall back to
 * the base configuration.
 */
package com.welromex.config;

import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.trans.ContextItemStaticInfoEE;
import com.welromex.ee.validate.StartTagBufferEE;
import com.welromex.ee.validate.ValidationContext;
import com.welromex.ee.validate.ValidationStack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.QNameValue;

/**
 * The configuration of the enterprise edition, on which the schema-aware parts rely.
 */
public class EnterpriseConfiguration extends ProfessionalConfiguration {

    /**
     * There is one instance per configuration, and element, attribute and type lookups and the
     * schema function item all read from it.
     */
    private final PreparedSchema superSchema = new PreparedSchema();

    /**
     * Get the schema holding the components of every schema loaded into this configuration. Global
     * declarations and named types are looked up here.
     */
    public PreparedSchema getSuperSchema() {
        return superSchema;
    }

    @Override
    public String getEditionCode() {
        return "EE";
    }

    @Override
    public SchemaComponent getElementDeclaration(int fingerprint) {
        // The super schema is keyed by structured name, so the fingerprint is first turned back
        // into a name through this configuration's name pool.
        return superSchema.getElementDecl(getNamePool().getStructuredQName(fingerprint));
    }

    @Override
    public SchemaComponent getAttributeDeclaration(StructuredQName name) {
        return superSchema.getAttributeDecl(name);
    }

    @Override
    public SchemaType getSchemaType(StructuredQName name) {
        // Types known to the base configuration win; the super schema is consulted only when that
        // lookup returns null, and null comes back if neither has the name.
        SchemaType type = super.getSchemaType(name);
        return type != null ? type : superSchema.getType(name);
    }

    /**
     * The static information about a context item carries its streaming posture.
     */
    @Override
    public ContextItemStaticInfo makeContextItemStaticInfo(ItemType itemType, boolean maybeUndefined) {
        return new ContextItemStaticInfoEE(itemType, maybeUndefined);
    }

    /**
     * Document validation in strict or lax mode runs through the schema validator; other modes are
     * left to the base configuration.
     */
    @Override
    public Receiver getDocumentValidator(Receiver receiver, String systemId, ParseOptions options, Location location)
            throws XPathException {
        int mode = options.getSchemaValidationMode();
        // Any mode other than strict or lax gets no schema validator from this class.
        if (mode != Validation.STRICT && mode != Validation.LAX) {
            return super.getDocumentValidator(receiver, systemId, options, location);
        }
        return new StartTagBufferEE(makeValidationStack(receiver, systemId, options));
    }

    /**
     * Element validation is document validation of the element, which must have the required name if
     * the options give one.
     */
    @Override
    public SequenceReceiver getElementValidator(SequenceReceiver receiver, ParseOptions options, Location location)
            throws XPathException {
        int mode = options.getSchemaValidationMode();
        if (mode != Validation.STRICT && mode != Validation.LAX) {
            return super.getElementValidator(receiver, options, location);
        }
        // The system identifier is taken from the receiver, since this method is given no separate
        // one.
        ValidationStack stack = makeValidationStack(receiver, receiver.getSystemId(), options);
        // When the options name no top-level element, the stack is left without one.
        if (options.getTopLevelElement() != null) {
            stack.setTopLevelElement(new FingerprintedQName(options.getTopLevelElement(), getNamePool()));
        }
        return new StartTagBufferEE(stack);
    }

    /**
     * Shared by both validators. The receiver's pipeline configuration is changed in place, so
     * anything else holding that pipeline sees these options and the recovery flag.
     */
    private ValidationStack makeValidationStack(Receiver receiver, String systemId, ParseOptions options) {
        PipelineConfiguration pipe = receiver.getPipelineConfiguration();
        pipe.setParseOptions(options);
        pipe.setRecoverFromValidationErrors(options.isContinueAfterValidationErrors());
        ValidationStack stack = new ValidationStack(receiver, options.getSchemaValidationMode(), options.getTopLevelType());
        ValidationContext context = new ValidationContext(getConversionRules());
        context.setInvalidityHandler(options.getInvalidityHandler());
        context.setController(pipe.getController());
        context.setValidationParams(options.getValidationParams());
        stack.setValidationContext(context);
        // Called last, once the context holds its handler, controller and parameters and is
        // attached to the stack.
        context.startValidation(systemId);
        return stack;
    }

    /**
     * Validate the value of an attribute against its global declaration. Without a declaration the
     * attribute is invalid in strict mode and untyped in lax mode.
     */
    @Override
    public SimpleType validateAttribute(StructuredQName name, CharSequence value, int validation)
            throws XPathException {
        // Only global attribute declarations are searched.
        AttributeDecl decl = superSchema.getAttributeDecl(name);
        if (decl == null) {
            // Any mode other than strict, not only lax, yields untypedAtomic when no declaration
            // exists.
            if (validation == Validation.STRICT) {
                throw new ValidationException("No global declaration is available for attribute " + name.getDisplayName());
            }
            return BuiltInAtomicType.UNTYPED_ATOMIC;
        }
        SimpleType type = decl.getSimpleType();
        // A null failure means the value is valid; a failure is turned into a thrown exception
        // rather than returned.
        ValidationFailure failure = type.validateContent(value, null, getConversionRules());
        if (failure != null) {
            throw failure.makeException();
        }
        return type;
    }

    @Override
    public Function getSchemaAsFunctionItem() {
        return superSchema.getComponentAsFunction();
    }

    /**
     * A global component as a function item: kind is "element declaration", "attribute declaration"
     * or "type definition".
     */
    @Override
    public Function getSchemaComponentAsFunctionItem(String kind, QNameValue name) {
        StructuredQName qName = name.getStructuredQName();
        // Kind strings must match exactly, and any other kind gives null. Types go through
        // getSchemaType, so they can also come from the base configuration, while declarations
        // come only from the super schema.
        SchemaComponent component = kind.equals("element declaration") ? superSchema.getElementDecl(qName)
                : kind.equals("attribute declaration") ? superSchema.getAttributeDecl(qName)
                : kind.equals("type definition") ? getSchemaType(qName) : null;
        // A name with no component of the requested kind also yields null.
        return component == null ? null : component.getComponentAsFunction();
    }
}
