/*
 * Models a user-defined atomic type as its atomic base type plus a list of facets. validateContent
 * first lets the base type check the lexical form, then converts it to a typed value and tests
 * each facet in turn. getTypedValue runs that check and then converts again through the base type.
 * Properties such as the primitive type come from the base type, and a per-type map holds one
 * shared copy of each lexical string.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * An atomic type defined in a user's schema: a value of the base type that satisfies every facet.
 */
public class UserAtomicType extends UserSimpleType implements AtomicType {

    /**
     * Keyed and valued by the same string, so the first instance seen of each value is the one
     * kept.
     */
    private final Map<String, String> sharedInstances = new HashMap<>();

    public UserAtomicType(EnterpriseConfiguration config, StructuredQName name, AtomicType baseType) {
        super(config, name, baseType);
    }

    public int getPrimitiveType() {
        // The constructor only takes an AtomicType base, which this cast relies on, so a chain of
        // user types delegates down to a built-in primitive.
        return ((AtomicType) getBaseType()).getPrimitiveType();
    }

    public boolean isAtomicType() {
        return true;
    }

    /**
     * Get one shared instance of each lexical value, so that recurring values are held once
     */
    public CharSequence getSharedInstance(String value) {
        // computeIfAbsent returns the string already stored for an equal key, so two equal strings
        // read separately yield the same object.
        return sharedInstances.computeIfAbsent(value, v -> v);
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        AtomicType base = (AtomicType) getBaseType();
        ValidationFailure failure = base.validateContent(value, nsResolver, rules);
        if (failure != null) {
            return failure;
        }
        try {
            AtomicValue typed = base.getTypedValue(value, nsResolver, rules).head();
            // Facets are tested in the order they were added, and the first that rejects the value
            // decides the reported failure. Its constraint name is built from the facet name, as
            // in cvc-totalDigits-valid.
            for (Facet facet : getFacets()) {
                if (!facet.testAtomicValue(typed, rules)) {
                    failure = new ValidationFailure("The value \"" + value + "\" does not satisfy the " +
                            facet.getName() + " facet of type " + getDescription());
                    failure.setConstraintReference(2, "cvc-" + facet.getName() + "-valid", "0");
                    failure.setSchemaType(this);
                    return failure;
                }
            }
            return null;
        } catch (ValidationException e) {
            return e.getValidationFailure();
        }
    }

    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        ValidationFailure failure = validateContent(value, resolver, rules);
        if (failure != null) {
            throw failure.makeException();
        }
        // The value was converted once inside validateContent and is converted again here, since
        // that method only reports failure and does not return the typed value.
        return ((AtomicType) getBaseType()).getTypedValue(value, resolver, rules);
    }
}
