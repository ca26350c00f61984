/*
 * Base class for user-defined types that records the configuration, an optional name and the base
 * type. When the type is anonymous, the name-based getters answer with null, -1 or a fixed
 * description.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.Objects;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaType;

/**
 * A type defined in a user's schema, derived from a base type.
 */
public abstract class UserDefinedType extends SchemaStructure implements SchemaType {

    private final StructuredQName name;
    private final SchemaType baseType;

    /**
     * @param name the name of the type, or null for an anonymous type
     */
    protected UserDefinedType(EnterpriseConfiguration config, StructuredQName name, SchemaType baseType) {
        setConfiguration(config);
        this.name = name;
        this.baseType = baseType;
    }

    /**
     * Ask whether two system IDs identify the same schema document; two unknown ones do
     */
    public static boolean isSameURI(String uri1, String uri2) {
        // Objects.equals makes two nulls equal, and a null never equals a non-null URI.
        return Objects.equals(uri1, uri2);
    }

    public StructuredQName getComponentName() {
        return name;
    }

    public String getName() {
        return name == null ? null : name.getLocalPart();
    }

    public String getTargetNamespace() {
        return name == null ? null : name.getURI();
    }

    public int getFingerprint() {
        // The fingerprint is requested from the configuration's name pool on every call, using the
        // namespace URI and the local part.
        return name == null ? -1 : getConfiguration().getNamePool().allocateFingerprint(name.getURI(), name.getLocalPart());
    }

    public String getDescription() {
        return name == null ? "an anonymous type" : name.getDisplayName();
    }

    public SchemaType getBaseType() {
        return baseType;
    }
}
