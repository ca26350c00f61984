/*
 * Validates element-only content against a flat list of particles. A cursor (particle, count) only
 * ever moves forward as child start tags arrive. Each start tag advances the cursor past full or
 * optional particles until one accepts the child, and the child validator made for it supplies the
 * annotation. A child that nothing accepts is rejected and validated laxly. Non-whitespace text is
 * reported, and at the end tag expected() reports any particle whose minimum is unmet.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Whitespace;

/**
 * Validates an element whose complex type has a content model: the child elements must follow the
 * sequence of particles, each within its occurrence bounds.
 */
public class ComplexContentValidator extends AttributeValidator {

    private UserComplexType schemaType;
    /** The particle the last child matched, and how many children have matched it. */
    private int particle;
    private int count;

    public ComplexContentValidator(Receiver next, UserComplexType type) throws MissingComponentException {
        super(next);
        // Also installs the type's attribute group, so the attributes are checked against this
        // type.
        setSchemaType(type);
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    public void setSchemaType(UserComplexType type) throws MissingComponentException {
        schemaType = type;
        setAttributeGroup(type.getAttributeGroup());
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        StructuredQName name = elemName.getStructuredQName();
        List<Particle> particles = schemaType.getContentModel().getParticles();
        SchemaType annotation = null;
        // The search resumes at the particle the previous child matched, and moving on resets
        // count to 0. With particles a{1,2} and b{1,1}, children a a b go: a matches a (count 1),
        // a matches a (count 2), then b finds a full at 2, moves to b and matches.
        for (; particle < particles.size(); particle++, count = 0) {
            Particle p = particles.get(particle);
            // A negative maxOccurs means unbounded.
            if (p.getMaxOccurs() < 0 || count < p.getMaxOccurs()) {
                if (p.getTerm() instanceof Wildcard && ((Wildcard) p.getTerm()).matches(elemName, true, getConfiguration(), null)) {
                    // Cleared so that a null afterwards shows that processWildcardTerm made no
                    // child validator.
                    childValidator = null;
                    annotation = processWildcardTerm((Wildcard) p.getTerm(), elemName, location);
                    if (childValidator == null) {
                        // a strict wildcard found no declaration, and has reported it
                        childValidator = new LaxValidator(nextReceiver);
                        childValidator.setContainingElement(name, location);
                    }
                } else if (p instanceof ElementParticle) {
                    // The child is matched by name against the substitution group members of the
                    // particle's declaration, and each match makes a child validator.
                    for (ElementDecl member : ((ElementParticle) p).getDeclaration().getSubstitutionGroupMembers()) {
                        if (member.getComponentName().equals(name)) {
                            makeChildValidator(member, name, location, 0);
                            annotation = childValidator.getAnnotation();
                        }
                    }
                }
                if (annotation != null) {
                    count++;
                    break;
                }
            }
            // A particle below its minimum cannot be skipped, so the search stops here and the
            // cursor is not moved past it; a child that did not match is then rejected.
            if (count < p.getMinOccurs()) {
                break;
            }
        }
        if (annotation == null) {
            annotation = rejectChild(elemName, location, "Element " + Err.wrap(elemName.getDisplayName(), Err.ELEMENT) +
                    " is not allowed here in the content of " + getContainingElementName() + expected(), "2.4");
        }
        super.startElement(elemName, annotation, location, properties);
    }

    /**
     * Describe the particle that must come next, if one must
     */
    private String expected() {
        List<Particle> particles = schemaType.getContentModel().getParticles();
        for (int i = particle; i < particles.size(); i++) {
            Particle p = particles.get(i);
            // Only the current particle has children counted already; later ones start from 0. For
            // example, at particle 0 with count 1 and minOccurs 1, particle 0 is satisfied and the
            // next particle with minOccurs 1 is named.
            if ((i == particle ? count : 0) < p.getMinOccurs()) {
                return "; expected " + (p instanceof ElementParticle
                        ? Err.wrap(((ElementParticle) p).getDisplayName(), Err.ELEMENT) : "an element matching a wildcard");
            }
        }
        return "";
    }

    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        // Whitespace-only text is allowed; all text, reported or not, is still passed on.
        if (!Whitespace.isWhite(chars)) {
            ValidationFailure failure = new ValidationFailure("Text is not allowed in the element-only content of " +
                    getContainingElementName());
            failure.setConstraintReference(1, "cvc-complex-type", "2.3");
            failure.setSchemaType(schemaType);
            reportValidationError(failure, true, locationId);
        }
        super.characters(chars, locationId, properties);
    }

    @Override
    public void endElement() throws XPathException {
        String missing = expected();
        // An element marked nil needs no content, so missing particles are not reported for it.
        if (!nil && !missing.isEmpty()) {
            ValidationFailure failure = new ValidationFailure("The content of " + getContainingElementName() +
                    " is incomplete" + missing);
            failure.setConstraintReference(1, "cvc-complex-type", "2.4");
            failure.setSchemaType(schemaType);
            reportValidationError(failure, true, getContainingElementLocationId());
        }
        super.endElement();
    }
}
