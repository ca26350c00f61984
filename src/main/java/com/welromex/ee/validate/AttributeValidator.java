/*
 * Checks each attribute of one element against an attribute group, gives it a type annotation and
 * passes it to the next receiver. setAttributeGroup loads the declared uses, the wildcard and a
 * counter map, and attribute() marks each declared attribute seen in the found array. startContent
 * then reports missing required attributes and, when the parse options ask, emits default or fixed
 * values before forwarding the start of content. The nil flag set from xsi:nil is later checked by
 * startElement and characters to reject content. processWildcardTerm chooses a child validator for
 * an element matched by a content-model wildcard, according to the wildcard's processContents
 * mode.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.AttributeLocation;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntToIntMap;

/**
 * An AttributeValidator performs validation of attributes of element nodes against a known
 * content model. The code knows about xsi:nil, ID attributes, and default and fixed values.
 */

public abstract class AttributeValidator extends ContentValidator {

    // Map of all attributes that are allowed, indexed by name fingerprint.

    private IntHashMap<AttributeUse> declaredAttributes;
    /**
     * Maps an attribute fingerprint to a slot in found; a lookup that returns the map's default
     * value means the attribute has no slot.
     */
    private IntToIntMap attributeCounterMap;
    /**
     * One flag per counter slot: set by attribute() and read by startContent() to find required
     * attributes that never arrived.
     */
    private boolean[] found;

    // Wildcard to be used for attributes that are not declared.

    private AttributeWildcard attributeWildcard = null;

    // count of ID attributes found

    private int idAttributes = 0;

    // record the type annotation of the most recently processed attribute node

    SimpleType latestAttributeType = null;

    /**
     * Every event, after checking, is forwarded to next.
     */
    public AttributeValidator(Receiver next) {
        super(next);
    }

    /**
     * With a null group the fields stay null, so startContent checks nothing and every attribute
     * except the four implicit xsi ones is reported as not allowed.
     */
    public void setAttributeGroup(AttributeGroupDecl attributeGroup)
            throws MissingComponentException {
        if (attributeGroup != null) {
            attributeWildcard = attributeGroup.getAttributeWildcard(null);
            declaredAttributes = attributeGroup.getDeclaredAttributes();
            attributeCounterMap = attributeGroup.getCounterMap();
            // Sized to the counter map so that any counter the map hands back is a valid index.
            found = new boolean[attributeCounterMap.size()];
        }
    }

    /**
     * Check validity of an attribute node and allocate a type annotation.
     */

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value,
                          Location location, int properties) throws XPathException {

        // Handle xsi:nil

        int fingerprint = attName.obtainFingerprint(getNamePool());
        // Cleared first so that getMostRecentAttributeType returns null unless this attribute ends
        // up with a declaration.
        latestAttributeType = null;
        if (fingerprint == StandardNames.XSI_NIL) {
            // A nillability of 2 reports an error, but processing of the attribute carries on to
            // the checks below.
            if (getNillability() == 2) {
                String message = "The element is not nillable, so xsi:nil must not be present";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-elt", "3.1");
                ve.setSchemaType(getSchemaType());
                reportValidationError(ve, true, makeAttributeLocation(attName, location));
            }

            // Trimmed, so " true " sets nil; any other value, such as "false" or "yes", leaves nil
            // as it was.
            String nilValue = Whitespace.trim(value.toString());
            // nil is only ever set while nillability is nonzero.
            if (getNillability() != 0) {
                if (nilValue.equals("true") || nilValue.equals("1")) {
                    nil = true;
                }
            }
        }

        // The annotation stays as the incoming type unless the value later validates against a
        // declaration.
        SimpleType annotation = typeCode;
        // A prohibited use is handled exactly like an undeclared attribute and falls to the
        // wildcard branch.
        AttributeUse use = declaredAttributes == null ? null : declaredAttributes.get(fingerprint);
        AttributeDecl decl = null;
        if (use != null && !use.isProhibited()) {
            decl = (AttributeDecl) use.getTarget();
            int counter = attributeCounterMap.get(fingerprint);
            // Only attributes that have a counter slot are recorded; others cannot be checked as
            // missing in startContent.
            if (counter != attributeCounterMap.getDefaultValue()) {
                found[counter] = true;
            }
        } else {
            // Attribute is not found in the attribute list. See if it matches the attribute wildcard.
            // The standard xsi attributes are allowed implicitly
            boolean implicitlyAllowed = false;

            String uri = attName.getURI();
            // xsi:type, xsi:nil and the two schema-location attributes pass without a wildcard,
            // and no declaration is looked up for them, so decl stays null.
            if (uri.equals("http://www.w3.org/2001/XMLSchema-instance")
                    && (fingerprint == StandardNames.XSI_TYPE || fingerprint == StandardNames.XSI_NIL
                    || fingerprint == StandardNames.XSI_SCHEMA_LOCATION
                    || fingerprint == StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION)) {
                implicitlyAllowed = true;
            }

            if (!implicitlyAllowed) {
                if (attributeWildcard != null) {
                    // A non-matching name is reported, but the code still goes on to look up a
                    // global declaration for it.
                    if (!attributeWildcard.getWildcard().matches(attName, false, getConfiguration(), null)) {
                        String reason = attributeWildcard.getWildcard().reasonForNonMatch(attName, false, getConfiguration(), null);
                        String message = "Attribute " + Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                                " is not allowed on " + getContainingElementName() + ". " + reason;
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "cvc-complex-type", "3.2.1");
                        ve.setSchemaType(getSchemaType());
                        reportValidationError(ve, false, makeAttributeLocation(attName, location));
                    }
                    // Find the actual declaration
                    String process = attributeWildcard.getWildcard().getProcessContents();
                    // In skip mode decl stays null, so the value is neither checked nor annotated;
                    // in lax mode a missing global declaration raises no error.
                    if (!process.equals("skip")) {
                        // The global attribute declaration is found by expanded name, independent
                        // of the containing type.
                        decl = (AttributeDecl) getConfiguration().getAttributeDeclaration(attName.getStructuredQName());
                        if (decl == null) {
                            if (process.equals("strict")) {
                                String message = "The <xs:anyAttribute> that matches attribute " +
                                        Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                                        " requires strict validation, but no attribute declaration is available";
                                ValidationFailure ve = new ValidationFailure(message);
                                ve.setConstraintReference(1, "cvc-wildcard", "2");
                                ve.setSchemaType(getSchemaType());
                                reportValidationError(ve, false, makeAttributeLocation(attName, location));
                            }
                        }
                    }
                } else {
                    // Builds a hint from the first declared use with the same local name; for
                    // example p:code, where code is declared in no namespace, gives " (it would be
                    // allowed in no namespace)".
                    String possibleNamespaceMessage = "";
                    if (declaredAttributes != null) {
                        Iterator<AttributeUse> ii = declaredAttributes.valueIterator();
                        while (ii.hasNext()) {
                            AttributeUse au = ii.next();
                            if (au.getTargetComponentName().getLocalPart().equals(attName.getLocalPart())) {
                                String ns = au.getTargetComponentName().getURI();
                                if (ns.isEmpty()) {
                                    possibleNamespaceMessage = " (it would be allowed in no namespace)";
                                } else {
                                    possibleNamespaceMessage = " (it would be allowed in namespace " + ns + ")";
                                }
                                break;
                            }
                        }
                    }
                    String message = "Attribute " + Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                            " is not allowed on " + getContainingElementName() + possibleNamespaceMessage;
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setConstraintReference(1, "cvc-complex-type", "3");
                    ve.setSchemaType(getSchemaType());
                    // Unlike the wildcard mismatch above, this report passes true as its second
                    // argument.
                    reportValidationError(ve, true, makeAttributeLocation(attName, location));
                }
            }
        }

        if (decl != null) {
            SimpleType type = decl.getSimpleType();
            latestAttributeType = type;
            // ID status is taken from the built-in base type, so user types derived from xs:ID
            // also count.
            if (type.getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID) {
                idAttributes++;
                // The error fires exactly when the count reaches 2, so a third or later ID
                // attribute is not reported again; only applies when the XSD version is 10.
                if (idAttributes == 2 && getConfiguration().getXsdVersion() == 10) {
                    String message = "Element has more than one ID attribute";
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setConstraintReference(1, "cvc-complex-type", "5");
                    ve.setSchemaType(getSchemaType());
                    reportValidationError(ve, false, makeAttributeLocation(attName, location));
                }
            }
            // Only the exact type xs:NOTATION is rejected; subtypes pass. This report uses the raw
            // location rather than an attribute location.
            if (type.getFingerprint() == StandardNames.XS_NOTATION) {
                String message = "Cannot validate against type xs:NOTATION (only against a subtype " +
                        "defining an enumeration of values)";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "enumeration-required-notation", "0");
                ve.setSchemaType(getSchemaType());
                reportValidationError(ve, false, location);
            }
            // The in-scope namespace resolver is passed so that namespace-sensitive values such as
            // QNames can be checked against the element's bindings.
            ValidationFailure err = type.validateContent(value, getNamespaceResolver(),
                    getConfiguration().getConversionRules());
            if (err != null) {
                // The failure returned by the type gets its own constraint reference before it is
                // reported.
                err.setConstraintReference(2, "cvc-complex-type", "3");
                Location attLocation = makeAttributeLocation(attName, location);
                reportValidationError(err, false, attLocation);
            } else {
                // The value is swapped for the type's shared instance; that instance is what is
                // compared with the fixed value, forwarded, and sent to the inheritable-attribute
                // notice.
                if (type instanceof UserAtomicType) {
                    value = ((UserAtomicType) type).getSharedInstance(value.toString());
                }
                annotation = type;
                boolean matchesFixed;
                // A declared use's fixed value is checked first; an attribute matched through the
                // wildcard has no use, so its global declaration is tested instead.
                if (use != null) {
                    matchesFixed = use.testFixedValue(value, getNamespaceResolver());
                } else {
                    matchesFixed = decl.testFixedValue(value, getNamespaceResolver());
                }
                if (!matchesFixed) {
                    AtomicSequence fixed;
                    if (use != null) {
                        fixed = use.getUnderlyingFixedValue();
                    } else {
                        fixed = decl.getFixedValue();
                    }
                    String message = "The actual value " + Err.wrap(value, Err.VALUE) +
                            " of attribute " + Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                            " does not match the required fixed value " + (fixed instanceof AtomicValue ? Err.wrap(fixed.getStringValue(), Err.VALUE) : "");
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setConstraintReference(1, "cvc-au", "0");
                    ve.setSchemaType(getSchemaType());
                    reportValidationError(ve, false, makeAttributeLocation(attName, location));
                }
            }
        }

        // Inheritability comes from the use for declared attributes and from the global
        // declaration for wildcard matches; the notice is sent whether or not the value was valid.
        if ((use != null && use.isInheritable()) || (use == null && decl != null && decl.isInheritable())) {
            getStartTagBuffer().notifyInheritableAttribute(attName, value.toString(), location, properties);
        }

        // pass the attribute through to the receiver

        nextReceiver.attribute(attName, annotation, value, location, properties);
    }

    /**
     * Make an attribute location object whose container is the current element
     *
     * @param attName  attribute name
     * @param location location of the attribute if available
     * @return constructed location object
     */
    private AttributeLocation makeAttributeLocation(NodeName attName, Location location) {
        // Ties the attribute's name and position to the element currently being validated.
        return new AttributeLocation(getContainingElement(), attName.getStructuredQName(), location);
    }

    /**
     * Get the simple type of the most recently-validated attribute
     *
     * @return the simple type
     */

    public SimpleType getMostRecentAttributeType() {
        // Null when the last attribute processed had no declaration (skip wildcard, implicit xsi
        // attribute or undeclared name).
        return latestAttributeType;
    }

    /**
     * Start of a child element. Resets the count of ID attributes, and reports an error
     * if xsi:nil is true.
     */
    @Override
    public void startElement(NodeName nameCode, SchemaType typeCode,
                                  Location location, int properties)
            throws XPathException {
        // The ID counter is reset at the start of every element so that the duplicate-ID check
        // covers one element's attributes.
        idAttributes = 0;
        // A child element under xsi:nil="true" is reported before being passed on to the
        // superclass.
        if (nil) {
            String message = "No child elements are allowed when xsi:nil is true";
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, location);
        }
        super.startElement(nameCode, typeCode, location, properties);
    }

    /**
     * Notify the start of the content of an element, after all attributes have been seen.
     */

    @Override
    public final void startContent() throws XPathException {
        // The pipeline is needed only for the parse option that controls default expansion.
        PipelineConfiguration pipe = getPipelineConfiguration();
        // check all required attributes are present; add default attributes where necessary
        if (declaredAttributes != null) {
            // Keys are attribute fingerprints; each declared use is checked once.
            IntIterator keys = declaredAttributes.keyIterator();
            while (keys.hasNext()) {
                int key = keys.next();
                int counter = attributeCounterMap.get(key);
                // Skips uses without a counter slot and those already seen in attribute().
                if (counter != attributeCounterMap.getDefaultValue() && !found[counter]) {
                    AttributeUse use = declaredAttributes.get(key);
                    // A required use that is missing is an error; an optional one is filled in
                    // only when attribute defaults are to be expanded.
                    if (use.isRequired()) {
                        String name = use.getTargetComponentName().getClarkName();
                        String message = "Required attribute " + Err.wrap(name, Err.ATTRIBUTE) +
                                " is missing on " + getContainingElementName();
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "cvc-complex-type", "4");
                        ve.setSchemaType(getSchemaType());
                        reportValidationError(ve, true, getContainingElementLocationId());
                    } else if (pipe.getParseOptions().isExpandAttributeDefaults()) {
                        // The default value is preferred; if there is none, the fixed value's
                        // string is used, and with neither nothing is added.
                        String value = use.getUnderlyingDefaultValue();
                        if (value == null) {
                            AtomicSequence fixed = use.getUnderlyingFixedValue();
                            value = fixed == null ? null : fixed.getStringValue();
                        }
                        if (value != null) {
                            // A namespace-sensitive default, such as a QName, is rechecked here
                            // because its prefix must be bound in this element's scope, not the
                            // schema's.
                            if (use.getAttributeDeclaration().getSimpleType().isNamespaceSensitive()) {
                                ValidationFailure err = use.getAttributeDeclaration().getSimpleType().validateContent(
                                        value, getNamespaceResolver(), getConfiguration().getConversionRules());
                                if (err != null) {
                                    String message = "The namespace-sensitive default value is invalid in the namespace context where it is being used";
                                    ValidationFailure ve = new ValidationFailure(message);
                                    ve.setSchemaType(getSchemaType());
                                    reportValidationError(ve, true, getContainingElementLocationId());
                                }
                            }

                            NamePool pool = getNamePool();
                            // A namespaced attribute needs a prefix, since an unprefixed attribute
                            // is always in no namespace.
                            String uri = use.getTargetComponentName().getURI();
                            String prefix = null;
                            if (!uri.isEmpty()) {
                                NamespaceResolver resolver = getNamespaceResolver();
                                // Reuses the first non-empty prefix already bound to the URI; the
                                // default namespace is skipped because it does not apply to
                                // attributes.
                                Iterator<String> iter = resolver.iteratePrefixes();
                                while (iter.hasNext()) {
                                    String p = iter.next();
                                    if (p.length() == 0) {
                                        continue;
                                    }
                                    if (uri.equals(resolver.getURIForPrefix(p, false))) {
                                        prefix = p;
                                        break;
                                    }
                                }

                                // With no existing binding, the declared prefix is tried, then the
                                // name pool's suggestion, then "ns".
                                if (prefix == null) {
                                    prefix = use.getTargetComponentName().getPrefix();
                                    if (prefix.isEmpty()) {
                                        prefix = pool.suggestPrefixForURI(uri);
                                    }
                                    if (prefix == null) {
                                        prefix = "ns";
                                    }
                                    // Appends "1" until the prefix is unbound or already bound to
                                    // this URI; for example, "ns" taken by another URI becomes
                                    // "ns1", then "ns11".
                                    while (true) {
                                        String u = getNamespaceResolver().getURIForPrefix(prefix, false);
                                        if (u == null || u.equals(uri)) {
                                            break;
                                        } else {
                                            prefix = prefix + "1";
                                        }
                                    }
                                    // The new binding is emitted before the attribute that uses
                                    // it.
                                    nextReceiver.namespace(new NamespaceBinding(prefix, uri), 0);
                                }
                            } else {
                                prefix = "";
                            }
                            // The attribute is rebuilt from the fingerprint key with the chosen
                            // prefix, the declared simple type, and no source location.
                            nextReceiver.attribute(new CodedName(key, prefix, getNamePool()),
                                    use.getAttributeDeclaration().getSimpleType(),
                                    value,
                                    ExplicitLocation.UNKNOWN_LOCATION,
                                    8);
                        }
                    }
                }
            }
        }
        // Forwarded only after the default attributes, so they reach the receiver before any
        // content.
        nextReceiver.startContent();
        // if the validation failed, add a comment reporting the fact
        if (locallyInvalid && pendingMessages != null) {
            for (String pendingMessage : pendingMessages) {
                nextReceiver.comment(pendingMessage, ExplicitLocation.UNKNOWN_LOCATION, 0);
            }
        }
    }

    /**
     * Notify a text node. Reports an error if xsi:nil is true, then passes the text on.
     */

    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        // The error is reported first, and the text is still passed on afterward.
        noCharactersWhenNil(locationId);
        nextReceiver.characters(chars, locationId, properties);
    }

    /**
     * Check that any character data that has been sent to this validator is allowed
     *
     * @param locationId location of the character data
     * @throws XPathException if an error is detected: specifically, if xsi:nil is true
     */

    protected void noCharactersWhenNil(Location locationId) throws XPathException {
        // Any character data, including whitespace, is reported while nil is true.
        if (nil) {
            String message = "No character content is allowed when xsi:nil is true";
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, locationId);
        }
    }

    /**
     * Process an element that matches a wildcard in the content model, creating the child validator.
     * @param wildcard  the wildcard particle
     * @param elementName  the encountered element name
     * @param locationId the location of the element
     * @return the type annotation
     * @throws XPathException if anything goes wrong
     */

    protected SchemaType processWildcardTerm(Wildcard wildcard, NodeName elementName, Location locationId)
            throws XPathException {

        StructuredQName elementQName = elementName.getStructuredQName();
        int fingerprint = elementName.obtainFingerprint(getNamePool());
        Configuration config = getConfiguration();
        PipelineConfiguration pipe = getPipelineConfiguration();
        // The mode is "strict", "lax" or, in the final branch, anything else, which is treated as
        // skip.
        String mode = wildcard.getProcessContents();
        // An xsi:type on the element can stand in for a missing element declaration in both strict
        // and lax modes.
        SchemaType xsiType = getValidationContext().getXSIType();
        SchemaType annotation;

        // Strict: no global declaration and no xsi:type is an error, and AnyType is returned at
        // once, without building a child validator or running the later checks.
        if (mode.equals("strict")) {
            ElementDecl decl = (ElementDecl) getConfiguration().
                    getElementDeclaration(fingerprint);
            if (decl == null) {
                if (xsiType == null) {
                    String message = "No element declaration found for element " +
                            Err.wrap(elementName.getDisplayName(), Err.ELEMENT);
                    if (getContainingElement() != null) {
                        message = "In content of " + getContainingElementName() + ": " + message;
                    }
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setConstraintReference(1, "cvc-wildcard", "2");
                    ve.setSchemaType(getSchemaType());
                    reportValidationError(ve, true, locationId);
                    return AnyType.getInstance();
                } else {
                    // With xsi:type but no declaration, the child validator is built from a null
                    // declaration.
                    makeChildValidator(null, elementQName, locationId, 0);
                }
            } else {
                makeChildValidator(decl, elementQName, locationId, 0);
            }
            childValidator.setContainingElement(elementName.getStructuredQName(), locationId);
            // The annotation is taken from the child validator, so it reflects the declaration or
            // xsi:type it was built with.
            annotation = childValidator.getAnnotation();

        } else if (mode.equals("lax")) {
            ElementDecl decl = (ElementDecl) getConfiguration()
                    .getElementDeclaration(fingerprint);
            // Lax without a declaration: an xsi:type is tried through makeValidator; if it fails,
            // the first failure is reported and the element falls back to a SkipValidator with
            // AnyType.
            if (decl == null) {
                if (xsiType != null) {
                    // The list collects failures from building the validator, so they can be
                    // reported here instead of inside makeValidator.
                    List<ValidationFailure> failures = new ArrayList<ValidationFailure>(1);
                    childValidator = makeValidator(
                            null, elementQName, locationId, getValidationContext(), xsiType, 0, pipe,
                            getUnderlyingReceiver(), failures);
                    if (!failures.isEmpty()) {
                        reportValidationError(failures.get(0), true, locationId);
                        childValidator = new SkipValidator(getUnderlyingReceiver());
                        annotation = AnyType.getInstance();
                    } else {
                        annotation = childValidator.getAnnotation();
                    }
                } else {
                    // No element declaration, no xsi:type
                    childValidator = new LaxValidator(getUnderlyingReceiver());
                    // With neither declaration nor xsi:type, a LaxValidator checks the content and
                    // the annotation is AnyType.
                    childValidator.setContainingElement(elementQName, locationId);
                    annotation = AnyType.getInstance();
                }
            } else {
                makeChildValidator(decl, elementQName, locationId, 0);
                childValidator.setContainingElement(elementQName, locationId);
                annotation = childValidator.getAnnotation();
            }
        } else {
            // contents are "skip"
            annotation = AnyType.getInstance();
            // Skip mode: the subtree is passed through unchecked, but the validation context is
            // still handed down.
            childValidator = new SkipValidator(getUnderlyingReceiver());
            childValidator.setValidationContext(getValidationContext());
        }

        // Perform additional tests mandated by XSD 1.1
        if (!(childValidator instanceof SkipValidator)) {
            // The extra substitutability check runs only for non-skip children and only when the
            // containing type's language version is not 10.
            UserComplexType containingType = (UserComplexType) getSchemaType();
            if (containingType.getLanguageVersion() != 10) {
                SchemaType contextDeterminedType = containingType.getContextDeterminedTypeForElement(elementQName);
                SchemaType governingType = childValidator.getSchemaType();
                if (contextDeterminedType != null && governingType != null) {
                    try {
                        // A SchemaException means the governing type is not validly derived from
                        // the context-determined type; it is caught and reported rather than
                        // propagated.
                        config.checkTypeDerivationIsOK(governingType, contextDeterminedType, 0);
                    } catch (SchemaException err) {
                        String message = "The governing type (" + governingType.getDescription() + ") of the " +
                                Err.wrap(elementName.getDisplayName(), Err.ELEMENT) +
                                " element which matches against a wildcard is not substitutable for the " +
                                "context-determined type of the element particle named " +
                                elementName.getDisplayName() + " within the content model of type " +
                                containingType.getDescription() + ". " + err.getMessage();
                        ValidationFailure verr = new ValidationFailure(message);
                        verr.setConstraintReference(1, "cvc-complex-type", "5");
                        verr.setSchemaType(getSchemaType());
                        reportValidationError(verr, true, locationId);
                    }
                }
            }
        }
        // AnyType for skip mode and for failed lax xsi:type; otherwise the child validator's
        // annotation.
        return annotation;
    }


}
