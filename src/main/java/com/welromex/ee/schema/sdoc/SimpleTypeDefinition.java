/*
 * Wraps a UserSimpleType that is attached after the definition is read. Until setSimpleType is
 * called, getSimpleType returns null.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.UserSimpleType;

import net.sf.saxon.type.SchemaType;

/**
 * A simple type as read from a schema document, standing in for the UserSimpleType until that has
 * been built.
 */
public class SimpleTypeDefinition implements SchemaType {

    private UserSimpleType simpleType;

    /**
     * Get the simple type built from this definition, or null if it has not been built yet
     */
    public UserSimpleType getSimpleType() {
        return simpleType;
    }

    public void setSimpleType(UserSimpleType type) {
        simpleType = type;
    }
}
