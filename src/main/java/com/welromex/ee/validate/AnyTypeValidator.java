/*
 * Used for an element of type xs:anyType: it keeps LaxValidator's checking but reports xs:anyType
 * as its schema type, so that becomes the element's annotation.
 */
package com.welromex.ee.validate;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;

/**
 * Validates an element of type xs:anyType: its attributes and children laxly.
 */
public class AnyTypeValidator extends LaxValidator {

    public AnyTypeValidator(Receiver next) {
        super(next);
    }

    public SchemaType getSchemaType() {
        return AnyType.getInstance();
    }
}
