/* Stand-in for the host engine's ArrayItemType: the type array(*). */
package net.sf.saxon.ma.arrays;

import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;

public final class ArrayItemType implements ItemType {

    private static final ArrayItemType ANY_ARRAY_TYPE = new ArrayItemType();

    public static ArrayItemType getInstance() {
        return ANY_ARRAY_TYPE;
    }

    public int getPrimitiveType() {
        return Type.FUNCTION;
    }
}
