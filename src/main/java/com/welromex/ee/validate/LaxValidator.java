/*
 * Validates an element's content laxly: each child element's name is looked up as a global element
 * declaration, and a lax child validator is made for it. The child is then passed on with that
 * validator's annotation. An attribute with a global declaration is checked against its simple
 * type and any fixed value and annotated with that type; any other attribute stays untypedAtomic.
 * An xsi:nil attribute can set the nil flag, after which child elements and non-whitespace text
 * are reported. Nil violations are reported with the flag true, and type and fixed-value errors
 * with it false.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserAtomicType;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * LaxValidator performs "lax" validation of an element's content.
 */

public class LaxValidator extends ContentValidator {

    public LaxValidator(Receiver next) {
        super(next);
    }

    public SchemaType getSchemaType() {
        // Failures raised here record this null as their schema type.
        return null;
    }

    public void startElement(
            NodeName nodeName, SchemaType typeCode, Location locationId, int properties)
            throws XPathException {
        int fp = nodeName.obtainFingerprint(getNamePool());
        // The declaration is null when the name has no global element declaration, and it is
        // passed on as is.
        ElementDecl decl = (ElementDecl) getConfiguration().getElementDeclaration(fp);
        makeChildValidator(decl, nodeName.getStructuredQName(), locationId, Validation.LAX);
        // nil is set only by an xsi:nil attribute that attribute() saw earlier, so any child
        // element is reported after that.
        if (nil) {
            String message = "No child elements are allowed when xsi:nil is true";
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, locationId);
        }
        // The incoming annotation is discarded in favour of the one from the new child validator.
        typeCode = childValidator.getAnnotation();
        super.startElement(nodeName, typeCode, locationId, properties);
    }

    public ContentValidator getChildValidator() {
        return childValidator;
    }

    /**
     * Handle an attribute of the element being validated
     */

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location locationId, int properties)
            throws XPathException {
        int fingerprint = attName.obtainFingerprint(getNamePool());
        if (fingerprint == StandardNames.XSI_NIL) {
            // A nillability of 2 produces the not-nillable error, but because 2 is not 0, nil can
            // still be set below.
            if (getNillability() == 2) {
                String message = "The element is not nillable, so xsi:nil must not be present";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-elt", "3.1");
                ve.setSchemaType(getSchemaType());
                reportValidationError(ve, true, locationId);
            }
            String nilValue = Whitespace.trim(value);
            // After trimming, " true " and "1" set nil while "false" and "0" do not; a nillability
            // of 0 never sets it.
            if (getNillability() != 0 && (nilValue.equals("true") || nilValue.equals("1"))) {
                nil = true;
            }
        }
        // else ignore other xsi-defined attributes.

        SimpleType annotation = BuiltInAtomicType.UNTYPED_ATOMIC;
        // Looked up as a global attribute declaration by its structured name.
        AttributeDecl decl =
                (AttributeDecl) getConfiguration().getAttributeDeclaration(attName.getStructuredQName());
        if (decl != null) {
            SimpleType type = decl.getSimpleType();
            ValidationFailure err =
                type.validateContent(value, getNamespaceResolver(), getConfiguration().getConversionRules());
            // On a type error the annotation stays untypedAtomic and the fixed-value test is
            // skipped.
            if (err != null) {
                err.setConstraintReference(1, "cvc-complex-type", "3");
                err.setSchemaType(type);
                reportValidationError(err, false, locationId);
            } else {
                if (type instanceof UserAtomicType) {
                    // The value is replaced by the type's shared instance before the fixed-value
                    // test and before it is passed downstream.
                    value = ((UserAtomicType)type).getSharedInstance(value.toString());
                }
                annotation = type;
                if (!decl.testFixedValue(value, getNamespaceResolver())) {
                    AtomicSequence fixed = decl.getFixedValue();
                    // The required value is named in the message only when the fixed value is a
                    // single AtomicValue.
                    String message =
                            "The actual value " + Err.wrap(value, Err.VALUE) + " of attribute " +
                                    Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                                    " does not match the required fixed value " +
                                    (fixed instanceof AtomicValue ? Err.wrap(fixed.getStringValue(), Err.VALUE) : "");
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setConstraintReference(1, "cvc-au", "0");
                    ve.setSchemaType(type);
                    reportValidationError(ve, false, locationId);
                }
            }
        }
        // else undeclared non-schema attributes are allowed

        super.attribute(attName, annotation, value, locationId, properties);
    }

    /**
     * Output character data.
     */

    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        // Whitespace-only text is accepted under nil; any other text is reported.
        if (nil && !Whitespace.isWhite(chars)) {
            String message = "No character content is allowed when xsi:nil is true";
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, locationId);
        }
        // The characters are still passed downstream after a nil error.
        super.characters(chars, locationId, properties);
    }


}
