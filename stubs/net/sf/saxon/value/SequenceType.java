/* Stand-in for the host engine's SequenceType, with only the members this project calls. */
package net.sf.saxon.value;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

public final class SequenceType {

    public static final SequenceType ANY_SEQUENCE = new SequenceType(AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE);
    public static final SequenceType OPTIONAL_ITEM = new SequenceType(AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE);
    public static final SequenceType SINGLE_NODE = new SequenceType(AnyNodeTest.getInstance(), StaticProperty.EXACTLY_ONE);

    private final ItemType itemType;
    private final int cardinality;

    private SequenceType(ItemType itemType, int cardinality) {
        this.itemType = itemType;
        this.cardinality = cardinality;
    }

    public ItemType getPrimaryType() {
        return itemType;
    }

    public int getCardinality() {
        return cardinality;
    }
}
