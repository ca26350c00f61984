/*
 * Holds one attribute declaration of a schema: its name, whether it is global, its type reference,
 * its default or fixed value, and its inheritable flag. During schema checking, validate resolves
 * the type reference and checks the default or fixed value against that type. It also replaces the
 * fixed value with its typed form. At validation time, testFixedValue compares instance content
 * with that typed fixed value. getComponentAsFunction exposes the declaration as a function item
 * keyed by property name.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * An attribute declaration, global or local to an attribute group. Its simple type is referred to by
 * name, and resolved at fixup.
 */
public class AttributeDecl extends SchemaStructure implements SchemaComponent {

    private final StructuredQName name;
    private final boolean global;
    /**
     * Must be set, and resolvable, before getSimpleType is called. getSimpleType casts the target
     * to SimpleType.
     */
    private TypeReference typeReference;
    /**
     * The default is kept as a string. The fixed value is held as an atomic sequence, which
     * validate replaces with the typed one.
     */
    private String defaultValue;
    private AtomicSequence fixedValue;
    private boolean inheritable;
    private AttributeGroupDecl containingAttributeGroup;

    public AttributeDecl(EnterpriseConfiguration config, StructuredQName name, boolean global) {
        setConfiguration(config);
        this.name = name;
        this.global = global;
    }

    public StructuredQName getComponentName() {
        return name;
    }

    public String getName() {
        return name.getLocalPart();
    }

    public String getTargetNamespace() {
        return name.getURI();
    }

    public int getFingerprint() {
        // The fingerprint is allocated in the configuration's name pool each time it is asked for,
        // so the same name always maps to the same fingerprint.
        return getConfiguration().getNamePool().allocateFingerprint(name.getURI(), name.getLocalPart());
    }

    public boolean isGlobal() {
        return global;
    }

    public void setContainingAttributeGroup(AttributeGroupDecl group) {
        containingAttributeGroup = group;
    }

    public void setTypeReference(TypeReference reference) {
        typeReference = reference;
    }

    public SimpleType getSimpleType() throws MissingComponentException {
        return (SimpleType) typeReference.getTarget();
    }

    public SimpleType getType() throws MissingComponentException {
        return getSimpleType();
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    public AtomicSequence getFixedValue() {
        return fixedValue;
    }

    public void setFixedValue(AtomicSequence value) {
        fixedValue = value;
    }

    public boolean isInheritable() {
        return inheritable;
    }

    public void setInheritable(boolean inheritable) {
        this.inheritable = inheritable;
    }

    /**
     * Check that a default or fixed value is valid for the type, and type the fixed value
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Passing false means an unresolved type is reported to the compiler by validateReference,
        // and this method just returns false.
        if (PreparedSchema.validateReference(typeReference, compiler, false) == null) {
            return false;
        }
        // If both are set, the default is the one checked. The fixed value is checked through its
        // string value.
        String value = defaultValue != null ? defaultValue : fixedValue != null ? fixedValue.getStringValue() : null;
        if (value != null) {
            try {
                // The value is typed with no namespace resolver, using the configuration's
                // conversion rules. A value that is invalid for the type throws
                // ValidationException.
                AtomicSequence typed = getSimpleType().getTypedValue(value, null, getConfiguration().getConversionRules());
                if (fixedValue != null) {
                    // Only the fixed value is replaced by its typed form. The default stays a
                    // string.
                    fixedValue = typed;
                }
            } catch (ValidationException err) {
                compiler.error("The value " + Err.wrap(value) + " of attribute " + name.getDisplayName() +
                        " does not conform to its type: " + err.getMessage(), this);
                return false;
            }
        }
        return true;
    }

    /**
     * Test whether an attribute value equals the fixed value, if there is one, as a typed value
     *
     * @throws ValidationException if the value is not valid for the type
     */
    public boolean testFixedValue(CharSequence content, NamespaceResolver resolver) throws ValidationException,
            MissingComponentException {
        // Without a fixed value, any content passes here; checking it against the type happens
        // elsewhere.
        if (fixedValue == null) {
            return true;
        }
        // The content is typed with the caller's resolver, so prefixed values in it can be
        // resolved.
        AtomicSequence value = getSimpleType().getTypedValue(content, resolver, getConfiguration().getConversionRules());
        XPathContext c = getConfiguration().getConversionContext();
        try {
            // The two sequences are compared item by item as typed values, with codepoint
            // collation. For a list type, content "1  2" matches a fixed value of "1 2" because
            // both give the same two items.
            return DeepEqual.deepEqual(fixedValue.iterate(), value.iterate(),
                    new GenericAtomicComparer(CodepointCollator.getInstance(), c), c, 0);
        } catch (XPathException e) {
            throw new AssertionError(e);
        }
    }

    public Function getComponentAsFunction() {
        // The first argument names the property wanted. A property not listed here yields the
        // empty sequence.
        return new CallableFunction(1, (context, args) -> {
            switch (args[0].head().getStringValue()) {
                case "class":
                    return new StringValue("Attribute Declaration");
                case "implementation":
                    return new ObjectValue<>(this);
                case "name":
                    return new StringValue(getName());
                case "target namespace":
                    return new StringValue(getTargetNamespace());
                case "type definition":
                    return getSimpleType().getComponentAsFunction();
                case "inheritable":
                    return BooleanValue.get(inheritable);
                default:
                    return EmptySequence.getInstance();
            }
        }, COMPONENT_FUNCTION_TYPE);
    }
}
