/* Stand-in for the host engine's IntPredicateFalse: a predicate that matches nothing. */
package net.sf.saxon.z;

public final class IntPredicateFalse implements IntPredicate {

    private static final IntPredicateFalse INSTANCE = new IntPredicateFalse();

    public static IntPredicateFalse getInstance() {
        return INSTANCE;
    }

    public boolean matches(int value) {
        return false;
    }
}
