/*
 * Pairs a posture with a sweep, both fixed at construction. Shared constants cover the two
 * extremes, roaming free-ranging and grounded motionless.
 */
package com.welromex.ee.stream;

/**
 * The streamability of an expression: its posture and its sweep.
 */
public class PostureAndSweep {

    public static final PostureAndSweep ROAMING_AND_FREE_RANGING = new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);
    public static final PostureAndSweep GROUNDED_AND_MOTIONLESS = new PostureAndSweep(Posture.GROUNDED, Sweep.MOTIONLESS);

    private final Posture posture;
    private final Sweep sweep;

    public PostureAndSweep(Posture posture, Sweep sweep) {
        this.posture = posture;
        this.sweep = sweep;
    }

    public Posture getPosture() {
        return posture;
    }

    public Sweep getSweep() {
        return sweep;
    }

    @Override
    public String toString() {
        // Prints the two enum names with a space between them, as in "STRIDING CONSUMING".
        return posture + " " + sweep;
    }
}
