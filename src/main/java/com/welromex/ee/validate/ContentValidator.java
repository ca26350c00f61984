/*
 * Base of the per-element validators. makeValidator chooses from the element declaration and any
 * xsi:type, and makeValidatorForType picks the concrete class from the kind of type; both record
 * failures in a list instead of throwing. A parent makes each child's validator through
 * makeChildValidator or rejectChild, which leave it in childValidator and fall back to lax
 * validation after reporting. Comments written while a start tag is open are held and written
 * after startContent.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserComplexType;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;

/**
 * A ContentValidator validates the attributes and content of one element, and makes the validators
 * for its children. It passes the events on, annotated with the types it assigns.
 */
public abstract class ContentValidator extends ValidatingFilter {

    /**
     * Set when the element has xsi:nil="true" and may be nil
     */
    protected boolean nil = false;
    /**
     * Replaced at each child start tag; subclasses read it to get the annotation of the child.
     */
    protected ContentValidator childValidator;
    /**
     * Comments reporting errors found while the start tag is open, written after startContent
     */
    protected List<String> pendingMessages;
    private ElementDecl elementDeclaration;
    /**
     * 0: xsi:nil is ignored (no declaration); 1: the element is nillable; 2: it is not
     */
    private int nillability = 0;
    private StructuredQName containingElement;
    private Location containingElementLocation;

    public ContentValidator(Receiver next) {
        super(next);
    }

    /**
     * Get the type the element is validated against, or null if there is none
     */
    public abstract SchemaType getSchemaType();

    /**
     * Get the type annotation of the element: its type, or xs:anyType if it has none
     */
    public SchemaType getAnnotation() {
        SchemaType type = getSchemaType();
        // An element with no type is annotated xs:anyType, so this never returns null.
        return type == null ? AnyType.getInstance() : type;
    }

    /**
     * Get the validator made for the child element whose start tag came last
     */
    public ContentValidator getChildValidator() {
        return childValidator;
    }

    public ElementDecl getElementDeclaration() {
        return elementDeclaration;
    }

    public int getNillability() {
        return nillability;
    }

    public void setContainingElement(StructuredQName name, Location location) {
        containingElement = name;
        containingElementLocation = location;
    }

    /**
     * Get the name of the element being validated, or null if not known
     */
    public StructuredQName getContainingElement() {
        return containingElement;
    }

    /**
     * Get a description of the element being validated, for messages
     */
    public String getContainingElementName() {
        // Falls back to "the element" when setContainingElement has not been called, so messages
        // still read properly.
        return containingElement == null ? "the element" : "element " + Err.wrap(containingElement.getDisplayName(), Err.ELEMENT);
    }

    public Location getContainingElementLocationId() {
        return containingElementLocation;
    }

    /**
     * Get the namespaces in scope for the start tag being validated
     */
    public NamespaceResolver getNamespaceResolver() {
        return getStartTagBuffer();
    }

    /**
     * Make the validator for a child element, reporting any failure and validating the child laxly after one
     *
     * @param mode 2 for lax validation of an element with no declaration; any other value for strict
     */
    protected void makeChildValidator(ElementDecl decl, StructuredQName name, Location location, int mode)
            throws XPathException {
        // Only the first collected failure is reported, even when several apply, such as an
        // abstract declaration together with a refused xsi:type.
        List<ValidationFailure> failures = new ArrayList<>(1);
        childValidator = makeValidator(decl, name, location, getValidationContext(), getValidationContext().getXSIType(),
                mode, getPipelineConfiguration(), getUnderlyingReceiver(), failures);
        if (!failures.isEmpty()) {
            reportValidationError(failures.get(0), true, location);
            // After a failure, the validator makeValidator built is discarded, and the child is
            // validated laxly so that its events still flow downstream.
            childValidator = new LaxValidator(getUnderlyingReceiver());
            childValidator.setContainingElement(name, location);
        }
    }

    /**
     * Make the validator for an element, from its declaration if it has one, and its xsi:type if it has one
     *
     * @param mode 2 for lax validation of an element with no declaration; any other value for strict
     * @param failures receives the reasons why the element cannot be validated as required
     */
    public static ContentValidator makeValidator(ElementDecl decl, StructuredQName name, Location location,
                                                 ValidationContext context, SchemaType xsiType, int mode,
                                                 PipelineConfiguration pipe, Receiver out,
                                                 List<ValidationFailure> failures) throws XPathException {
        SchemaType type = decl == null ? null : decl.getType();
        // The derivation check runs only when the element has both a declared type and an
        // xsi:type; an xsi:type on an element without a declared type is used as it is.
        if (xsiType != null && type != null) {
            try {
                pipe.getConfiguration().checkTypeDerivationIsOK(xsiType, type, 0);
            } catch (SchemaException e) {
                // The failure is recorded, but the xsi:type is still the type chosen below.
                failures.add(failure("The xsi:type of " + Err.wrap(name.getDisplayName(), Err.ELEMENT) +
                        " is not allowed: " + e.getMessage(), "4.3"));
            }
        }
        // An abstract declaration is reported, but a validator is still made for its type.
        if (decl != null && decl.isAbstract()) {
            failures.add(failure("Element " + Err.wrap(name.getDisplayName(), Err.ELEMENT) + " is abstract", "2"));
        }
        ContentValidator validator;
        // With neither a declared type nor an xsi:type, strict mode (any mode other than 2)
        // records a failure; either way the element is validated laxly.
        if (xsiType == null && type == null) {
            if (mode != 2) {
                failures.add(failure("No element declaration is available for " +
                        Err.wrap(name.getDisplayName(), Err.ELEMENT), "1"));
            }
            validator = new LaxValidator(out);
        } else {
            // xsi:type takes precedence when present; for example, a declared type T with xsi:type
            // U gives a validator for U.
            validator = makeValidatorForType(decl, xsiType != null ? xsiType : type, pipe, out, failures);
        }
        validator.setContainingElement(name, location);
        return validator;
    }

    /**
     * Make the validator for an element of a given type
     *
     * @param decl the declaration of the element, or null if it has none
     */
    public static ContentValidator makeValidatorForType(ElementDecl decl, SchemaType type, PipelineConfiguration pipe,
                                                        Receiver out, List<ValidationFailure> failures)
            throws XPathException {
        ContentValidator validator;
        if (type instanceof UserComplexType) {
            UserComplexType ct = (UserComplexType) type;
            // Complex types split three ways: simple content, no content model (empty content),
            // and element content.
            validator = ct.isSimpleContent() ? new SimpleContentValidator(out, ct)
                    : ct.getContentModel() == null ? new EmptyContentValidator(out, ct) : new ComplexContentValidator(out, ct);
        } else if (type instanceof SimpleType) {
            validator = new SimpleContentValidator(out, type);
        } else if (type == AnyType.getInstance()) {
            validator = new AnyTypeValidator(out);
        } else {
            failures.add(failure("Cannot validate against the type " + type.getDescription(), "1"));
            validator = new LaxValidator(out);
        }
        validator.elementDeclaration = decl;
        // No declaration gives 0, a nillable declaration 1 and any other declaration 2; for
        // example, a declaration with nillable false gives 2.
        validator.nillability = decl == null ? 0 : decl.isNillable() ? 1 : 2;
        return validator;
    }

    private static ValidationFailure failure(String message, String clause) {
        ValidationFailure failure = new ValidationFailure(message);
        // Every failure from makeValidator cites cvc-elt, with the clause supplied for each case.
        failure.setConstraintReference(1, "cvc-elt", clause);
        return failure;
    }

    /**
     * Report a child element that the content does not allow. The child is then validated laxly.
     *
     * @return the annotation of the child
     */
    protected SchemaType rejectChild(NodeName name, Location location, String message, String clause)
            throws XPathException {
        ValidationFailure failure = new ValidationFailure(message);
        failure.setConstraintReference(1, "cvc-complex-type", clause);
        failure.setSchemaType(getSchemaType());
        reportValidationError(failure, true, location);
        // The lax validator replaces any validator made for the child, so the rejected child's
        // subtree is still passed on, annotated laxly.
        childValidator = new LaxValidator(nextReceiver);
        childValidator.setContainingElement(name.getStructuredQName(), location);
        return childValidator.getAnnotation();
    }

    /**
     * A comment written while the start tag is open (to report an error in it) is held until
     * startContent, since nothing may come between the attributes.
     */
    @Override
    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        StartTagBufferEE startTag = getStartTagBuffer();
        // Outside a start tag, or with no start tag buffer, the comment passes straight through.
        if (startTag != null && startTag.isInStartTag()) {
            // Holding a message marks the element locally invalid, and startContent writes the
            // held messages only while that flag is set.
            locallyInvalid = true;
            if (pendingMessages == null) {
                pendingMessages = new ArrayList<>();
            }
            pendingMessages.add(content.toString());
        } else {
            super.comment(content, location, properties);
        }
    }

    @Override
    public void startContent() throws XPathException {
        // Content starts downstream before the held comments are written, so they appear as the
        // first children of the element.
        nextReceiver.startContent();
        if (locallyInvalid && pendingMessages != null) {
            for (String pendingMessage : pendingMessages) {
                nextReceiver.comment(pendingMessage, ExplicitLocation.UNKNOWN_LOCATION, 0);
            }
        }
    }
}
