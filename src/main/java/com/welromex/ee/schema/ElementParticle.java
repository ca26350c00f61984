package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.Collection;
import java.util.HashSet;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * A Particle in a content model, corresponding to an xs:element declaration in the
 * schema document. The object contains a reference to the original declaration of
 * the element to which this particle refers. These objects do not represent element declarations
 * corresponding to substitution group members.
 *
 */


public class ElementParticle extends Particle {

    /**
     * Create an element particle
     * @param config The configuration
     * @param locator to locate the ElementParticle
     */

    public ElementParticle(/*@NotNull*/ EnterpriseConfiguration config, SourceLocator locator) {
        // A new particle occurs exactly once until the caller changes its bounds.
        setMinOccurs(1);
        setMaxOccurs(1);
        setLocator(locator);
        setConfiguration(config);

        symbolSpace = 801;
    }

    public ElementParticle copy() {
        // The copy has no locator. It refers to the same declaration object rather than a copy of
        // it.
        ElementParticle p = new ElementParticle(getConfiguration(), null);
        p.setTargetComponentName(getTargetComponentName());
        p.setReference((ElementDecl)target);
        p.setMinOccurs(getMinOccurs());
        p.setMaxOccurs(getMaxOccurs());
        return p;
    }

    /**
     * Get the name of the element particle
     * @return the display name of the element
     */
    public String getDisplayName(){
        return getTargetComponentName().getDisplayName();
    }

    /**
     * Get the target namespace URI of the element as a string
     * @return the namespace of the element declaration/reference/etc (or "" if null)
     */
    public String getNamespaceURI() {
        return getTargetComponentName().getURI();
    }

    /**
     * Get the local name of the element as a string
     * @return the local name of the element declaration/reference/etc
     */
    public String getName() {
        return getTargetComponentName().getLocalPart();
    }

    /**
     * Get the element declaration that this particle refers to, if resolved.
     *
     * @return the element declaration
     */

    public ElementDecl getDeclaration() throws MissingComponentException {
        return (ElementDecl)getTarget();
    }

    /**
     * Provide a reference to the element declaration
     *
     * @param declaration the declaration of the element
     */
    public void setReference(ElementDecl declaration) {
        setTargetComponentName(declaration.getComponentName());
        setTarget(declaration);
    }

    /**
     * Test whether the particle is emptiable, that is, can a sequence of several such particles
     * be empty
     *
     * @return true if the particle can be empty
     */

    public boolean isEmptiable() {
        // True only when minOccurs is 0. The maximum plays no part.
        return getMinOccurs() == 0;
    }

    public boolean isPointless(ModelGroup container) {
        return false;
    }

    /**
     * An element particle ends the cycle search. It only resolves its reference, and pushes
     * nothing onto the stack.
     */
    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        tryToResolve(compiler);
    }

    /**
     * Fixup the element particle by linking it to the corresponding element declaration
     * @param compiler the compiler
     * @return true if everything is included
     * @throws SchemaException if the fixup fails or there is some other reason why the
     * component cannot be included
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        boolean result = true;
        // Fixup runs only from status 0. Status 2 is set before the declaration is fixed up, so a
        // re-entrant call skips the work and returns true.
        if (getFixupStatus()==0) {
            setFixupStatus(2);
            ElementDecl decl = (ElementDecl) PreparedSchema.validateReference(this, compiler, false);
            if (decl == null) {
                // An unresolved reference leaves status 4 and returns false so compilation can
                // continue.
                setFixupStatus(4);
                return false;  // error recovery
            }
            result = decl.fixup(compiler);
        } else if (getFixupStatus() == 4) {
            return false;   // the reference stays unresolved
        }
        setFixupStatus(3);
        return result;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Statuses 2 and 3 return true without revalidating. Because status 2 is set before the
        // declaration is validated, a recursive reference back to this particle ends here instead
        // of looping.
        switch (getValidationStatus()) {
            case 2:
            case 3:
                return true;
            case 4:
            case 5:
                return false;
            default:
                break;
        }
        if (!isResolved()) {
            tryToResolve(compiler);
            if (!isResolved()) {
                // Status 5 records a failed resolution, so later calls return false without
                // retrying.
                setValidationStatus(5);
                return false; // error recovery for element resolution errors
            }
        }
        
        setValidationStatus(2);

        boolean result = getDeclaration().validate(compiler);
        setValidationStatus(result ? 3 : 4);
    	return result;
    }

    public void compile(SchemaCompiler compiler) throws SchemaException {
        // Only a particle whose validation succeeded is compiled. Simple-typed elements need no
        // compilation.
        if (getValidationStatus() != 3) {
            return;
        }

        SchemaType type = getDeclaration().getType();
        if (type instanceof UserComplexType) {
            UserComplexType complexType = (UserComplexType) type;
            complexType.compile(compiler);
        }
    }

    /**
     * Get the term (the content of the particle)
     * @return the element declaration
     */
    public Term getTerm() throws MissingComponentException {
        return getDeclaration();
    }

    /**
     * For an element particle, get the type of the element with a given name
     * @param child the name of the child element
     * @return the type of the element if this name matches the name of the element particle or its
     * substitution group; otherwise null
     */

    /*@Nullable*/
    public SchemaType getElementParticleType(StructuredQName child) {
        try {
        ElementDecl decl = getDeclaration();
        // The particle's own name is checked first, then the members of its substitution group. A
        // name that matches neither gives null.
        if (child.equals(getTargetComponentName())) {
            return decl.getType();
        }
        Collection<ElementDecl> subsGroup = decl.getSubstitutionGroupMembers();

        for (ElementDecl mem : subsGroup) {
            if (mem.getComponentName().equals(child)) {
                return mem.getType();
            }
        }
        return null;
        } catch (MissingComponentException e){
            // The checked MissingComponentException is rethrown unchecked, so callers do not have
            // to handle it.
            throw new IllegalStateException(e.getMessage());
        }
    }

    public int getElementParticleCardinality(StructuredQName child) throws MissingComponentException {
        if (child.equals(getTargetComponentName())) {
            return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        }
        ElementDecl decl = (ElementDecl)getTarget();

        Collection<ElementDecl> subsGroup = decl.getSubstitutionGroupMembers();

        for (ElementDecl mem : subsGroup) {
            // A substitution group member takes the particle's own occurrence bounds.
            if (mem.getComponentName().equals(child)) {
                return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
            }
        }
        // A name that this particle cannot match is allowed zero times.
        return StaticProperty.ALLOWS_ZERO;
    }

    public boolean containsElementWildcard() {
        return false;
    }

    /**
     * Get the names of all the elements that this particle might contain, considering both the
     * element itself and all members of its substitution group
     * @param result for holding the element names
     */

    public void gatherAllPermittedElements(HashSet<StructuredQName> result, boolean ignoreWildcards)
            throws MissingComponentException {
        // The target must already be resolved. The declaration's own name is added as well as
        // every substitution group member.
        ElementDecl decl = (ElementDecl)getTarget();
        result.add(decl.getComponentName());
        Collection<ElementDecl> subsGroup = decl.getSubstitutionGroupMembers();
        for (ElementDecl mem : subsGroup) {
            result.add(mem.getComponentName());
        }
    }

    public String toString(){
        return "ElementParticle " + getName();
    }

    /**
     * Emit a representation of the particle to a serializer. This outputs the particle as represented in
     * the schema, rather than in the abstract model
     * @param serializer Used for emitting the element
     * @throws XPathException if the serialization fails for any reason
     */
    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException, MissingComponentException {
        serializer.startElement("elementParticle");
        serializer.emitAttribute("minOccurs", ""+getMinOccurs());
        // A negative maxOccurs denotes an unbounded maximum.
        serializer.emitAttribute("maxOccurs", getMaxOccurs() < 0 ? "unbounded" : "" + getMaxOccurs());
        serializer.emitAttribute("ref", serializer.getId(getTarget(), false));

        serializer.endElement();
    }


}
