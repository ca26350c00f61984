/* Stand-in for the host engine's Cardinality, with only the members this project calls. */
package net.sf.saxon.value;

import net.sf.saxon.expr.StaticProperty;

public final class Cardinality {

    private Cardinality() {
    }

    public static boolean allowsZero(int cardinality) {
        return (cardinality & StaticProperty.ALLOWS_ZERO) != 0;
    }

    public static boolean allowsMany(int cardinality) {
        return (cardinality & StaticProperty.ALLOWS_MANY) != 0;
    }
}
