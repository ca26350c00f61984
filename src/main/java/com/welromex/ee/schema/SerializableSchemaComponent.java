/*
 * Lets a schema component write itself out through a SchemaModelSerializer, which may fail with an
 * XPathException.
 */
package com.welromex.ee.schema;

import net.sf.saxon.trans.XPathException;

/**
 * A schema component that can write itself as XML in the schema component model.
 */
public interface SerializableSchemaComponent {

    void serialize(SchemaModelSerializer serializer) throws XPathException;
}
