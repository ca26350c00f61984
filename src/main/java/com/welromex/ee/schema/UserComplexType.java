/*
 * Holds the parts of a user-defined complex type: its attribute group, a content model or a simple
 * content type, and a set of assertions. isSimpleContent looks only at the simple content type.
 * Lookups of child element types scan the content model's particles in order. compile passes the
 * compiler to each particle, once per type.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.LinkedHashSet;
import java.util.Set;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * A complex type defined in a user's schema: its attributes, and either simple content, a content model
 * of child elements (element-only), or (with neither) empty content; and, in XSD 1.1, assertions.
 */
public class UserComplexType extends UserDefinedType {

    private AttributeGroupDecl attributeGroup;
    private ModelGroup contentModel;
    private SimpleType simpleContentType;
    /**
     * A LinkedHashSet keeps assertions in the order added and drops one equal to an assertion
     * already present. getAssertions hands out this live set.
     */
    private final Set<Assertion> assertions = new LinkedHashSet<>();
    /**
     * Set by the first compile call that finds a content model.
     */
    private boolean compiled;

    public UserComplexType(EnterpriseConfiguration config, StructuredQName name, SchemaType baseType) {
        super(config, name, baseType);
    }

    public boolean isComplexType() {
        return true;
    }

    public AttributeGroupDecl getAttributeGroup() {
        return attributeGroup;
    }

    public void setAttributeGroup(AttributeGroupDecl group) {
        attributeGroup = group;
    }

    /**
     * Get the content model, or null if the content is empty or simple
     */
    public ModelGroup getContentModel() {
        return contentModel;
    }

    public void setContentModel(ModelGroup model) {
        contentModel = model;
    }

    public boolean isSimpleContent() {
        return simpleContentType != null;
    }

    public SimpleType getSimpleContentType() {
        return simpleContentType;
    }

    public void setSimpleContentType(SimpleType type) {
        simpleContentType = type;
    }

    public void addAssertion(Assertion assertion) {
        assertions.add(assertion);
    }

    public boolean hasAssertions() {
        return !assertions.isEmpty();
    }

    public Set<Assertion> getAssertions() {
        return assertions;
    }

    /**
     * Get the XSD version of the schema that defines the type, the configuration's: 10 or 11
     */
    public int getLanguageVersion() {
        // Read from the configuration at the time of each call, so every type in that
        // configuration reports the same version.
        return getConfiguration().getXsdVersion();
    }

    /**
     * Get the type that the content model gives a child element of a given name, or null if no
     * element particle allows it
     */
    public SchemaType getContextDeterminedTypeForElement(StructuredQName name) {
        if (contentModel != null) {
            // Particles are scanned in order and only element particles are asked. The first
            // non-null type wins, so when two particles accept the same name the earlier one
            // decides.
            for (Particle p : contentModel.getParticles()) {
                SchemaType type = p instanceof ElementParticle ? ((ElementParticle) p).getElementParticleType(name) : null;
                if (type != null) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Compile the types used in the content model, each once
     */
    public void compile(SchemaCompiler compiler) throws SchemaException {
        if (!compiled && contentModel != null) {
            // The flag is set before the particles compile, so a call that reaches this type again
            // while they compile returns at once. With no content model the flag stays false, and
            // a later call after setContentModel still compiles.
            compiled = true;
            for (Particle p : contentModel.getParticles()) {
                p.compile(compiler);
            }
        }
    }
}
