/*
 * Checks an element of simple type, or of complex type with simple content. When the type is
 * complex, attributes are checked through the inherited attribute validator. Child elements are
 * rejected, and all text is gathered so that it can be checked as one value when the element ends.
 * Events pass on unchanged, apart from the annotation given to a rejected child.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.UserComplexType;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;

/**
 * Validates an element of a simple type, or of a complex type with simple content: its text must be a
 * valid value of the simple type, and it may have no child elements.
 */
public class SimpleContentValidator extends AttributeValidator {

    private SchemaType schemaType;
    /**
     * Holds the text of every characters event, since one value may arrive split across several
     * calls.
     */
    private final StringBuilder content = new StringBuilder();

    public SimpleContentValidator(Receiver next, SchemaType type) throws MissingComponentException {
        super(next);
        setSchemaType(type);
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    /**
     * Set the type, which is a simple type or a complex type with simple content
     */
    public void setSchemaType(SchemaType type) throws MissingComponentException {
        schemaType = type;
        // Only a complex type carries an attribute group, so for a plain simple type no attribute
        // group is set here.
        if (type instanceof UserComplexType) {
            setAttributeGroup(((UserComplexType) type).getAttributeGroup());
        }
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        SchemaType annotation = rejectChild(elemName, location, "The content of " + getContainingElementName() +
                " is of simple type " + schemaType.getDescription() + ", so it may have no child elements", "2.2");
        super.startElement(elemName, annotation, location, properties);
    }

    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        content.append(chars);
        super.characters(chars, locationId, properties);
    }

    @Override
    public void endElement() throws XPathException {
        // A nilled element has no value to check, so its content is not validated.
        if (!nil) {
            // For a complex type its simple content type is used, and otherwise the type itself
            // must be a simple type.
            SimpleType type = schemaType instanceof UserComplexType
                    ? ((UserComplexType) schemaType).getSimpleContentType() : (SimpleType) schemaType;
            // the validation context is passed as the rules, for the facets (assertions) that use it
            ValidationFailure failure = type.validateContent(content, getNamespaceResolver(), getValidationContext());
            if (failure != null) {
                failure.setMessage("The content of " + getContainingElementName() + " is not valid: " + failure.getMessage());
                failure.setConstraintReference(1, "cvc-type", "3.1.3");
                failure.setSchemaType(schemaType);
                // The error is placed at the element's start tag rather than at its end, and the
                // end of the element is still passed on.
                reportValidationError(failure, true, getContainingElementLocationId());
            }
        }
        super.endElement();
    }
}
