/*
 * Passes a subtree on unchecked by giving every child element another SkipValidator, so the
 * skipping reaches every depth.
 */
package com.welromex.ee.validate;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * A SkipValidator passes on a subtree that is not validated: elements are annotated xs:anyType and
 * attributes xs:untypedAtomic.
 */
public class SkipValidator extends ContentValidator {

    public SkipValidator(Receiver next) {
        super(next);
    }

    public SchemaType getSchemaType() {
        return AnyType.getInstance();
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        // Each child element gets a fresh SkipValidator for its own content, so no descendant is
        // ever validated.
        childValidator = new SkipValidator(nextReceiver);
        // The incoming type annotation is ignored and replaced.
        super.startElement(elemName, AnyType.getInstance(), location, properties);
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties)
            throws XPathException {
        // The attribute's value passes on unchanged, and only its annotation is replaced.
        super.attribute(attName, BuiltInAtomicType.UNTYPED_ATOMIC, value, location, properties);
    }
}
