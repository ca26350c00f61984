/*
 * Holds an element declaration with its type reference, its nillable and abstract flags, and its
 * substitution group. Each declaration keeps a list of every declaration that may stand in for it.
 * The list starts with the declaration itself, and setSubstitutionGroupHead extends it up the
 * chain of heads. fixup resolves the type reference. validate must come after fixup, since it
 * reads the types of every member and checks that each is derived from this declaration's type.
 * getComponentAsFunction exposes the declaration as a function item.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * An element declaration. Its type is referred to by name, and resolved at fixup.
 */
public class ElementDecl extends SchemaStructure implements Term, SchemaComponent {

    private final StructuredQName name;
    private TypeReference typeReference;
    private boolean nillable;
    private boolean isAbstract;
    /**
     * Only the direct head is stored. The chain of heads is followed through this field on each
     * declaration.
     */
    private ElementDecl substitutionGroupHead;
    /**
     * This declaration and all that may substitute for it
     */
    private final List<ElementDecl> substitutionGroupMembers = new ArrayList<>();

    public ElementDecl(EnterpriseConfiguration config, StructuredQName name) {
        setConfiguration(config);
        this.name = name;
        // Adding the declaration itself first means every group includes its own head.
        substitutionGroupMembers.add(this);
    }

    public StructuredQName getComponentName() {
        return name;
    }

    public String getName() {
        return name.getLocalPart();
    }

    public String getTargetNamespace() {
        return name.getURI();
    }

    public int getFingerprint() {
        return getConfiguration().getNamePool().allocateFingerprint(name.getURI(), name.getLocalPart());
    }

    public void setTypeReference(TypeReference reference) {
        typeReference = reference;
    }

    public SchemaType getType() throws MissingComponentException {
        return (SchemaType) typeReference.getTarget();
    }

    public boolean isNillable() {
        return nillable;
    }

    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    /**
     * Make this declaration, and those that may substitute for it, members of the substitution
     * group of another, and of the groups that one belongs to
     */
    public void setSubstitutionGroupHead(ElementDecl head) {
        substitutionGroupHead = head;
        // The walk climbs from the new head through that head's own heads, adding the current
        // members to each. If B's head is A and then C's head becomes B, B holds B and C, and A
        // holds A, B and C. The result is the same if C is linked first, because B's members are
        // carried up when B is linked.
        for (ElementDecl h = head; h != null; h = h.substitutionGroupHead) {
            h.substitutionGroupMembers.addAll(substitutionGroupMembers);
        }
    }

    /**
     * Get this declaration and every declaration that may substitute for it
     */
    public Collection<ElementDecl> getSubstitutionGroupMembers() {
        return substitutionGroupMembers;
    }

    /**
     * Resolve the reference to the type
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Unresolved types are reported to the compiler, since quiet is false, and the method then
        // returns false.
        return PreparedSchema.validateReference(typeReference, compiler, false) != null;
    }

    /**
     * Check that the type of every member of the substitution group is derived from this one's
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean ok = true;
        // The list includes this declaration, so its own type is also checked against itself.
        for (ElementDecl member : substitutionGroupMembers) {
            try {
                getConfiguration().checkTypeDerivationIsOK(member.getType(), getType(), 0);
            } catch (SchemaException e) {
                compiler.error("Element " + member.name.getDisplayName() + " cannot substitute for " +
                        name.getDisplayName() + ": " + e.getMessage(), member);
                // The loop keeps going after a failure, so every member that cannot substitute is
                // reported in one pass.
                ok = false;
            }
        }
        return ok;
    }

    public Function getComponentAsFunction() {
        // Properties not named here yield the empty sequence.
        return new CallableFunction(1, (context, args) -> {
            switch (args[0].head().getStringValue()) {
                case "class":
                    return new StringValue("Element Declaration");
                case "implementation":
                    return new ObjectValue<>(this);
                case "name":
                    return new StringValue(getName());
                case "target namespace":
                    return new StringValue(getTargetNamespace());
                case "type definition":
                    return getType().getComponentAsFunction();
                case "nillable":
                    return BooleanValue.get(nillable);
                case "abstract":
                    return BooleanValue.get(isAbstract);
                default:
                    return EmptySequence.getInstance();
            }
        }, COMPONENT_FUNCTION_TYPE);
    }
}
