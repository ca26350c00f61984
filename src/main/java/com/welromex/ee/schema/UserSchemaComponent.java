/*
 * Marks a schema component whose references a SchemaCompiler resolves by calling fixup, which
 * returns a boolean and may throw SchemaException.
 */
package com.welromex.ee.schema;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * A schema component defined in a user's schema, whose references are resolved by fixup.
 */
public interface UserSchemaComponent extends SchemaComponent {

    boolean fixup(SchemaCompiler compiler) throws SchemaException;
}
