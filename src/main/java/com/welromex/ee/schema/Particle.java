/*
 * Pairs a term with occurrence bounds, both defaulting to 1. It converts such bounds into
 * StaticProperty cardinality bits.
 */
package com.welromex.ee.schema;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;

/**
 * A particle of a content model: a term with its minimum and maximum number of occurrences. A
 * maximum below zero means unbounded. ElementParticle refers to its element declaration by name;
 * other terms, such as a wildcard, are held directly.
 */
public class Particle extends SimpleComponentReference {

    private int minOccurs = 1;
    private int maxOccurs = 1;
    private Term term;

    /**
     * Leaves the term null, for subclasses that supply their term by overriding getTerm.
     */
    protected Particle() {
    }

    public Particle(Term term) {
        this.term = term;
    }

    public int getMinOccurs() {
        return minOccurs;
    }

    public void setMinOccurs(int min) {
        minOccurs = min;
    }

    public int getMaxOccurs() {
        return maxOccurs;
    }

    public void setMaxOccurs(int max) {
        maxOccurs = max;
    }

    public Term getTerm() throws MissingComponentException {
        return term;
    }

    /**
     * Compile the types that the term of the particle uses; a term held directly has none
     */
    public void compile(SchemaCompiler compiler) throws SchemaException {
    }

    /**
     * Get the cardinality, as StaticProperty bits, allowed by occurrence bounds
     */
    public static int computeParticleCardinality(int minOccurs, int maxOccurs) {
        // For min 0 and max -1 the result has ZERO, ONE and MANY. For min 1 and max 1 it has only
        // ONE. For min 0 and max 0 it has only ZERO.
        int card = minOccurs == 0 ? StaticProperty.ALLOWS_ZERO : 0;
        if (maxOccurs != 0) {
            card |= StaticProperty.ALLOWS_ONE;
        }
        if (maxOccurs < 0 || maxOccurs > 1) {
            card |= StaticProperty.ALLOWS_MANY;
        }
        return card;
    }
}
