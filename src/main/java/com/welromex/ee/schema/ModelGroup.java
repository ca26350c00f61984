/*
 * Keeps the list it is given without copying it, so later changes to that list show through
 * getParticles.
 */
package com.welromex.ee.schema;

import java.util.List;

/**
 * A model group of a content model: here a sequence of particles.
 */
public class ModelGroup {

    private final List<Particle> particles;

    public ModelGroup(List<Particle> particles) {
        this.particles = particles;
    }

    public List<Particle> getParticles() {
        return particles;
    }
}
