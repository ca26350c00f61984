/* Stand-in for the host engine's SequenceType, with only the members this project calls. */
package net.sf.saxon.value;

import net.sf.saxon.expr.StaticProperty;

public final class SequenceType {

    public static final SequenceType ANY_SEQUENCE = new SequenceType(StaticProperty.ALLOWS_ZERO_OR_MORE);
    public static final SequenceType OPTIONAL_ITEM = new SequenceType(StaticProperty.ALLOWS_ZERO_OR_ONE);
    public static final SequenceType SINGLE_NODE = new SequenceType(StaticProperty.EXACTLY_ONE);

    private final int cardinality;

    private SequenceType(int cardinality) {
        this.cardinality = cardinality;
    }

    public int getCardinality() {
        return cardinality;
    }
}
