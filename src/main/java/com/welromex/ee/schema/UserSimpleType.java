/*
 * Base class for user-defined simple types. It keeps a list of facets and takes the built-in base
 * type, whitespace action and namespace sensitivity from the simple base type.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * A simple type defined in a user's schema by restricting a simple base type with facets.
 */
public abstract class UserSimpleType extends UserDefinedType implements SimpleType {

    /**
     * Kept in the order added, duplicates included. getFacets returns this live list, which
     * UserAtomicType walks when validating.
     */
    private final List<Facet> facets = new ArrayList<>();

    protected UserSimpleType(EnterpriseConfiguration config, StructuredQName name, SimpleType baseType) {
        super(config, name, baseType);
    }

    public void addFacet(Facet facet) {
        facets.add(facet);
    }

    public List<Facet> getFacets() {
        return facets;
    }

    public SchemaType getBuiltInBaseType() {
        // The constructor only takes a SimpleType base, which these casts rely on.
        return ((SimpleType) getBaseType()).getBuiltInBaseType();
    }

    public int getWhitespaceAction() {
        return ((SimpleType) getBaseType()).getWhitespaceAction();
    }

    public boolean isNamespaceSensitive() {
        return ((SimpleType) getBaseType()).isNamespaceSensitive();
    }
}
