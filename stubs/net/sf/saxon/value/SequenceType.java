/* Stand-in for the host engine's SequenceType: an item type with a cardinality. */
package net.sf.saxon.value;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;

public final class SequenceType {

    public static final SequenceType ANY_SEQUENCE = new SequenceType(AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE);
    public static final SequenceType SINGLE_ITEM = new SequenceType(AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE);
    public static final SequenceType SINGLE_ATOMIC = new SequenceType(BuiltInAtomicType.ANY_ATOMIC, StaticProperty.EXACTLY_ONE);
    public static final SequenceType OPTIONAL_ITEM = new SequenceType(AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE);
    public static final SequenceType SINGLE_NODE = new SequenceType(AnyNodeTest.getInstance(), StaticProperty.EXACTLY_ONE);
    public static final SequenceType NODE_SEQUENCE = new SequenceType(AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE);

    private final ItemType primaryType;
    private final int cardinality;

    private SequenceType(ItemType primaryType, int cardinality) {
        this.primaryType = primaryType;
        this.cardinality = cardinality;
    }

    public int getCardinality() {
        return cardinality;
    }
}
