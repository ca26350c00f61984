package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * Class AttributeUse corresponds to an attributeUse of the abstract schema component model,
 * and corresponds to an xs:attribute element in the schema document.In principle it is possible for
 * there to be more than one such object that refers to the same attribute declaration, but with
 * different properties such as "use" and "default/fixed".
 *
 */
public final class AttributeUse extends SimpleComponentReference
        implements UserSchemaComponent {

    /**
     * Holds one of OPTIONAL, PROHIBITED or REQUIRED. getUse and getCardinality treat any other
     * value as optional.
     */
    private short useFlag = OPTIONAL;    // required, optional, prohibited
    private AtomicSequence fixedValue = null;
    private String defaultValue = null;
    private NamespaceResolver namespaceResolver;
    private AttributeGroupDecl containingAttributeGroupDecl;
    /**
     * Only 0 and 1 override the declaration. Any other value makes isInheritable defer to the
     * attribute declaration.
     */
    private int inheritable = -1; // -1: unspecified, inherit from attribute declaration

    public static final short OPTIONAL = 3;
    public static final short PROHIBITED = 4;
    public static final short REQUIRED = 5;

    /**
     * Constructor
     *
     * @param config the configuration
     */

    public AttributeUse(EnterpriseConfiguration config) {
        setConfiguration(config);
        symbolSpace = 802;

    }

    /**
     * Try to resolve the reference to this attribute definition. If successful and the
     * attribute declaration is local, it is linked to the containing attribute group.
     *
     * @param compiler the schemaCompiler, used to locate the resolver
     */
    public void tryToResolve(SchemaCompiler compiler)  {
        // Only a local declaration is linked to the containing attribute group. A global
        // declaration is left untouched.
        super.tryToResolve(compiler);
        if (isResolved()) {
            AttributeDecl decl = (AttributeDecl) target;
            if (!decl.isGlobal()) {
                decl.setContainingAttributeGroup(getContainingAttributeGroupDecl());
            }
        }
    }

    /**
     * Return the attribute declaration referenced by the attributeUse
     *
     * @return the AttributeDecl, or null if it cannot yet be read
     * @throws MissingComponentException if the attribute reference has not yet been resolved
     */

    /*@Nullable*/
    public AttributeDecl getAttributeDeclaration() throws MissingComponentException {
        return (AttributeDecl)getTarget();
    }

    /**
     * Return the containing attribute group of which this attribute is a member, if any
     * @return the containing attribute group
     */

    public AttributeGroupDecl getContainingAttributeGroupDecl() {
        return containingAttributeGroupDecl;
    }

    /**
     * Set the attribute group definition containing this attribute use
     *
     * @param containingAttributeGroupDecl the containing attribute group definition
     */

    public void setContainingAttributeGroupDecl(AttributeGroupDecl containingAttributeGroupDecl) {
        this.containingAttributeGroupDecl = containingAttributeGroupDecl;
    }

    /**
     * Get the name of the attribute (provided it has been set)
     *
     * @return the name
     */

    public String getDisplayName() {
        return getTargetComponentName().getDisplayName();
    }

    /**
     * Get the "use" value associated with the Attribute Use, as a string
     *
     * @return optional, required, or prohibited
     */

    public String getUse() {
        switch (useFlag) {
            case PROHIBITED:
                return "prohibited";
            case REQUIRED:
                return "required";
            default:
                return "optional";
        }
    }

    /**
     * Maps the "use" to a cardinality. Prohibited allows zero, required allows exactly one, and
     * anything else allows zero or one.
     */
    public int getCardinality() throws MissingComponentException {
        switch(useFlag){
            case PROHIBITED:
                return StaticProperty.ALLOWS_ZERO;
            case REQUIRED:
                return StaticProperty.ALLOWS_ONE;
            default:
                return StaticProperty.ALLOWS_ZERO_OR_ONE;
        }

    }

    /**
     * Get the default value of the Attribute Use
     *
     * @return the default value of the attribute use, as a string, or null if not present
     */

    /*@Nullable*/
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Get the default value actually used for validation, taking account of the value specified on the
     * declaration
     *
     * @return the default value (in string form). This is the value in the attribute use if present,
     * otherwise the value in the attribute declaration.
     * @throws MissingComponentException if unresolved references are found to a declaration of this component
     */

    /*@Nullable*/
    public String getUnderlyingDefaultValue() throws MissingComponentException {
        // The use's own default takes precedence. If the use has none and the declaration is not
        // yet readable, the result is null.
        if (defaultValue==null) {
            AttributeDecl decl = getAttributeDeclaration();
            return decl != null ? decl.getDefaultValue() : null;
        } else {
            return defaultValue;
        }
    }

    /**
     * Get the fixed value of the Attribute Use
     *
     * @return the fixed value of the attribute use, as an atomic sequence,
     * or null if none is present
     */

    /*@Nullable*/
    public AtomicSequence getFixedValue() {
        return fixedValue;
    }

    /**
     * Get the fixed value actually used for validation, taking account of the value specified on the
     * declaration
     *
     * @return the fixed value. This is the value in the attribute use if present,
     * otherwise the value in the attribute declaration.
     * @throws MissingComponentException if unresolved references are found to a declaration of this component
     */

    /*@Nullable*/
    public AtomicSequence getUnderlyingFixedValue() throws MissingComponentException {
        // The use's own fixed value takes precedence over the one on the declaration.
        if (fixedValue==null) {
            AttributeDecl decl = getAttributeDeclaration();
            return decl != null ? decl.getFixedValue() : null;
        } else {
            return fixedValue;
        }
    }

    /**
     * Set the namespace resolver to be used for finding namespaces in the value of the fixed or default value
     * (QNames in the content)
     *
     * @param nsResolver a namespace resolver that can resolve the prefixes in the value of
     *                   the fixed or default content
     */

    public void setNamespaceResolver(NamespaceResolver nsResolver) {
        this.namespaceResolver = nsResolver;
    }

    /**
     * Test whether a particular attribute value matches the required fixed value, if any
     *
     * @param content target value to be tested
     * @param resolver resolution of namespace prefixes
     * @return true if it matches, or if no fixed value is specified
     * @throws ValidationException if content is not a valid value of the attribute's type
     */

    public boolean testFixedValue(CharSequence content, NamespaceResolver resolver)
            throws ValidationException, MissingComponentException {
        // The declaration is read first because its simple type is needed to type the content,
        // even when the use carries its own fixed value.
        AttributeDecl decl = getAttributeDeclaration();
        AtomicSequence fix = fixedValue;
        if (fixedValue == null) {
            fix = decl.getFixedValue();
            if (fix == null) {
                return true;
            }
        }
        Configuration config = getConfiguration();

        // The content is typed with the declaration's simple type and the caller's resolver, so a
        // lexically different but equal value matches. A content that is invalid for the type
        // raises ValidationException from this call.
        AtomicSequence val = decl.getSimpleType().getTypedValue(content, resolver, config.getConversionRules());
        try {
            XPathContext c = config.getConversionContext();
            // Strings are compared by codepoint collation, so string items must match codepoint
            // for codepoint.
            return DeepEqual.deepEqual(fix.iterate(), val.iterate(),
                                    new GenericAtomicComparer(CodepointCollator.getInstance(), c), c, 0);
        } catch (XPathException e){
            // A failure of the comparison is treated as impossible. It is rethrown unchecked
            // rather than reported as a validation error.
            throw new AssertionError(e);
        }
    }

    /**
     * Return true if the use is "optional"
     *
     * @return true if the use is "optional"
     */

    public boolean isOptional() {
        return useFlag == OPTIONAL;
    }

    /**
     * Return true if the use is "prohibited"
     *
     * @return true if the use is "prohibited"
     */

    public boolean isProhibited() {
        return useFlag == PROHIBITED;
    }

    /**
     * Return true if the use is "required"
     *
     * @return true if the use is "required"
     */

    public boolean isRequired() {
        return useFlag == REQUIRED;
    }

    /**
     * Set the "use" attribute
     *
     * @param value One of OPTIONAL, PROHIBITED, REQUIRED
     *              (the values 1 and 2 are not used, since they represent "default" and "fixed"
     *              in the DOM, corresponding to the precense or absence of defaultValue and fixedValue)
     */

    public void setUse(short value) {
        useFlag = value;
    }

    /**
     * Set the default value, as a string.
     *
     * @param value the default value
     */

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    /**
     * Set the fixed value
     *
     * @param value the fixed value
     */

    public void setFixedValue(AtomicSequence value) {
        fixedValue = value;
    }

    /**
     * Set the value of the inheritable flag
     * @param inherit the value: 0=false, 1=true, -1=unspecified (rely on attribute declaration)
     */

    public void setInheritable(int inherit) {
        inheritable = inherit;
    }

    /**
     * Ask whether the attribute is inheritable
     * @return true if the inheritable="true" attribute is present
     * @throws MissingComponentException if unresolved references are found to a declaration of this component
     */

    public boolean isInheritable() throws MissingComponentException {
        switch (inheritable) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                return getAttributeDeclaration().isInheritable();
        }
    }

    /**
     * Perform fixup of an attribute, the purpose of which is to link it to the relevant attribute
     * declaration.
     *
     * @param compiler the compiler
     * @return true if successful
     * @throws net.sf.saxon.type.SchemaException if the fixup of the component fails.
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {

        PreparedSchema.validateReference(this, compiler, false);
        // The validation status is set after the reference check, whatever that check found.
        setValidationStatus(3);
        return true;
    }

    /**
     * Set and validate the appropriate data types
     *
     * @param compiler Compiler for the schema
     * @return true if successful
     * @throws net.sf.saxon.type.SchemaException if the validation fails, or if a required bound AttributeDecl
     *                                           cannot be found
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Resolution is attempted again here, because validate can run before fixup has linked the
        // reference.
        tryToResolve(compiler);
        if (!isResolved()) {
            return false;
        }

        AttributeDecl declaration = (AttributeDecl)getTarget();
        boolean result = declaration.validate(compiler);
        if (!result) {
            return false;
        }
        SimpleType stype = declaration.getType();

        // Find the fingerprint of the Attribute Use and, more to the point, the underlying
        // Attribute Declaration. This is used to determine if the XML 1.0 xml:id rule applies
        // to the Attribute Use (if it's an xs:ID type with no fixedValue or defaultValue attributes.

        EnterpriseConfiguration config = compiler.getConfiguration();
        // This XML 1.0 check looks only at values set on the use itself, not at those on the
        // declaration.
        if (compiler.getLanguageVersion() == Configuration.XML10 &&
                (getFixedValue() != null || getDefaultValue() != null) &&
                stype.getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID) {
            compiler.error("An attribute of type xs:ID must have no fixed or default value", this);
            return false;
        }

        // The fixed value must be converted to the attribute's type before the comparison with the
        // declaration's fixed value below. That comparison relies on both being typed.
        if (getFixedValue() != null) {
            result = makeFixedValueTyped(compiler, stype);
        }

        if (getDefaultValue() != null) {
            // The stored default is replaced by its whitespace-normalized form before validation.
            // Later readers, including serialize, see the normalized string.
            setDefaultValue(Whitespace.applyWhitespaceNormalization(
                    stype.getWhitespaceAction(), getDefaultValue()).toString());
            ValidationFailure err = stype.validateContent(getDefaultValue(), namespaceResolver,
                                                          config.getConversionRules());
            if (err != null) {
                compiler.error("Default value " + Err.wrap(getDefaultValue(), Err.VALUE) +
                                " does not not conform to the attribute's type: " +
                                err.getMessage(), this
                );
                result = false;
            }
        }

        // if the attribute declaration has a fixed value, the attribute reference cannot
        // have a default value or a different fixed value

        if (result) {
            AtomicSequence fixedVal = declaration.getFixedValue();
            if (fixedVal != null) {
                if (getDefaultValue() != null) {
                    String err = "An attribute reference " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                            " cannot have a default value if the attribute declaration has a fixed value";
                    compiler.error(err, this);
                    return false;
                }
                AtomicSequence thisFixedValue = getFixedValue();
                if (thisFixedValue != null) {
                    // The values are compared as schema-comparable values, not as strings. A typed
                    // fixed value therefore matches an equal value written differently.
                    if (!thisFixedValue.getSchemaComparable().equals(fixedVal.getSchemaComparable())) {
                        String err = "The attribute reference " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                                " and the corresponding declaration have different fixed values";
                        compiler.error(err, this);
                        return false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Validates the fixed value against the type, then replaces it with a value of that type.
     * Errors are reported to the compiler and give false rather than being thrown.
     */
    private boolean makeFixedValueTyped(SchemaCompiler compiler, SimpleType stype) throws SchemaException {
        boolean result = true;
        EnterpriseConfiguration config = getConfiguration();
        ConversionRules rules = config.getConversionRules();
        // The value is validated through its canonical lexical form, not the form written in the
        // schema.
        ValidationFailure err = stype.validateContent(getFixedValue().getCanonicalLexicalRepresentation(),
                                                      namespaceResolver,
                                                      rules);
        if (err != null) {
            String val = Err.wrap(getFixedValue().getCanonicalLexicalRepresentation(), Err.VALUE);
            compiler.error("Fixed value " + val +
                            " does not not conform to the attribute's type: " +
                            err.getMessage(), this
            );
            result = false;
        }

        if (result) {
            // locate the value of the expression as a typed value; get this in canonical form if
            // necessary

            try {

                // A namespace-sensitive type needs the resolver captured from the schema document
                // to resolve prefixes in the value.
                if (stype.isNamespaceSensitive()) {
                    // Set the fixed value as a qualified name
                    setFixedValue(stype.getTypedValue(getFixedValue().getStringValue(),
                                                      namespaceResolver, rules));

                } else if (stype.isAtomicType()) {
                    // Set the fixed value as an atomic value of the correct type
                    AtomicValue fv = Converter.convert(getFixedValue().head(), (AtomicType) stype, rules);
                    setFixedValue(fv);
                } else if (stype instanceof AnySimpleType) {
                    // For the generic simple type the value is kept untyped.
                    setFixedValue(new UntypedAtomicValue(getFixedValue().getStringValue()));
                } else {

                    // Set the fixed value as a sequence with the atomic values correct for each item

                    if (getFixedValue().getLength() == 1) {
                        setFixedValue(
                                stype.getTypedValue(getFixedValue().getStringValue(), null, rules));
                    }

                }
            } catch (XPathException e) {
                compiler.error(e.getMessage(), this);
                result = false;
            }
        }
        return result;
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // A prohibited use produces no output at all.
        if (isProhibited()) {
            return;
        }
        serializer.startElement("attributeUse");
        serializer.emitAttribute("required", isRequired() ? "true" : "false");
        serializer.emitAttribute("inheritable", isInheritable() ? "true" : "false");
        serializer.emitAttribute("ref", serializer.getId(getAttributeDeclaration(), false));
        // The default is emitted as a plain string, while the fixed value is emitted as a typed
        // value in a child element.
        if (getDefaultValue() != null) {
            serializer.emitAttribute("default", getDefaultValue());
        }
        if (getFixedValue() != null) {
            serializer.startElement("fixed");
            serializer.emitTypedValue(getFixedValue());
            serializer.endElement();
        }
        serializer.endElement();
    }

    /**
     * Get a function item representing this component
     *
     * @return a function item representing the component; a function that takes one string parameter.
     *
     */
    public Function getComponentAsFunction() {
        // Unknown keys give an empty sequence. Only the first item of the argument is read.
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments)
                    throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Attribute Use");
                } else if (key.equals("implementation")) {
                    return new ObjectValue<AttributeUse>(AttributeUse.this);
                } else if (key.equals("required")) {
                    return BooleanValue.get(isRequired());
                } else if (key.equals("attribute declaration")) {
                    return AttributeUse.this.getAttributeDeclaration().getComponentAsFunction();
                } else if (key.equals("value constraint")){
                    // The value constraint is empty only when the use has neither a fixed nor a
                    // default value. The declaration's values are not consulted.
                    if (AttributeUse.this.getFixedValue()==null && AttributeUse.this.getDefaultValue()==null){
                        return EmptySequence.getInstance();
                    } else {
                        // The getters are called each time the nested function is invoked, so it
                        // reflects the values current at call time. A fixed value takes precedence
                        // over a default for every key.
                        Callable c2 = new Callable(){
                            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                                String key2 = arguments[0].head().getStringValue();
                                if (key2.equals("class")){
                                    return new StringValue("Value Constraint");
                                } else if (key2.equals("variety")){
                                    return new StringValue(getFixedValue()!=null ? "fixed" : "default");
                                } else if (key2.equals("value")){
                                    // A fixed value is returned typed, but a default is returned
                                    // as a plain string.
                                    return getFixedValue()==null ? new StringValue(AttributeUse.this.getDefaultValue()) : AttributeUse.this.getFixedValue();
                                } else if (key2.equals("lexical form")){
                                    return getFixedValue()==null ? new StringValue(getDefaultValue()) : new StringValue(getFixedValue().getStringValueCS());
                                }else {
                                    return EmptySequence.getInstance();
                                }
                            }
                        };
                        return new CallableFunction(1, c2, SchemaComponent.COMPONENT_FUNCTION_TYPE);
                    }
                } else if (key.equals("inheritable")){
                    return BooleanValue.get(isInheritable());
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };

        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);

    }


}
