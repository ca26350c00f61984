/*
 * Orders the three sweeps. wider compares ordinals and returns the first argument on a tie, so
 * wider(CONSUMING, MOTIONLESS) is CONSUMING.
 */
package com.welromex.ee.stream;

/**
 * The sweep of an expression under the streamability rules: how far it reads the streamed input.
 * The constants are ordered from the narrowest to the widest.
 */
public enum Sweep {

    MOTIONLESS, CONSUMING, FREE_RANGING;

    public static Sweep wider(Sweep a, Sweep b) {
        return a.compareTo(b) >= 0 ? a : b;
    }
}
