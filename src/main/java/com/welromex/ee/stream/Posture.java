/*
 * Lists the five postures and combines the postures of branches. Grounded ones drop out and
 * matching ones stay. Striding mixed with crawling becomes crawling, and any other mix becomes
 * roaming.
 */
package com.welromex.ee.stream;

import java.util.Set;

/**
 * The posture of an expression under the streamability rules: how the items it delivers relate to
 * the streamed input.
 */
public enum Posture {

    GROUNDED, CLIMBING, STRIDING, CRAWLING, ROAMING;

    /**
     * Striding and crawling expressions deliver streamed nodes in document order as the input
     * passes.
     */
    public boolean isIncremental() {
        return this == STRIDING || this == CRAWLING;
    }

    /**
     * The combined posture of the branches of a choice. Grounded branches are ignored; the rest
     * must all be climbing, or all striding or crawling (crawling if they differ), or the
     * result is roaming.
     */
    public static Posture combinedPosture(Set<Posture> postures) {
        // Because the result starts at GROUNDED, an empty set or one holding only GROUNDED gives
        // GROUNDED. {STRIDING, CRAWLING} ends at CRAWLING in either order. {CLIMBING, STRIDING}
        // returns ROAMING as soon as the second is seen.
        Posture result = GROUNDED;
        for (Posture p : postures) {
            if (p == GROUNDED || p == result) {
                continue;
            }
            if (result == GROUNDED) {
                result = p;
            } else if (result.isIncremental() && p.isIncremental()) {
                result = CRAWLING;
            } else {
                return ROAMING;
            }
        }
        return result;
    }
}
