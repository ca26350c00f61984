/*
 * Checks an element whose type allows attributes but no content. The inherited attribute validator
 * checks attributes against the type's attribute group, any child element is rejected, and any
 * text other than whitespace is reported. Every event is still passed on down the pipeline.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.UserComplexType;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Whitespace;

/**
 * Validates an element whose complex type has empty content: attributes only.
 */
public class EmptyContentValidator extends AttributeValidator {

    private final UserComplexType schemaType;

    public EmptyContentValidator(Receiver next, UserComplexType type) throws MissingComponentException {
        super(next);
        schemaType = type;
        // Installs the type's attribute group so that the inherited attribute checks use it.
        setAttributeGroup(type.getAttributeGroup());
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        // The child is reported as a cvc-complex-type 2.1 error, and the child is passed on with
        // the annotation that rejectChild returns.
        SchemaType annotation = rejectChild(elemName, location, "The content of " + getContainingElementName() +
                " must be empty", "2.1");
        super.startElement(elemName, annotation, location, properties);
    }

    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        // Whitespace-only text, such as indentation between tags, is allowed, and the text is
        // forwarded in either case.
        if (!Whitespace.isWhite(chars)) {
            ValidationFailure failure = new ValidationFailure("The content of " + getContainingElementName() + " must be empty");
            failure.setConstraintReference(1, "cvc-complex-type", "2.1");
            failure.setSchemaType(schemaType);
            reportValidationError(failure, true, locationId);
        }
        super.characters(chars, locationId, properties);
    }
}
