/* Stand-in for the host engine's AnyItemType: the type item(). */
package net.sf.saxon.type;

public final class AnyItemType implements ItemType {

    private static final AnyItemType INSTANCE = new AnyItemType();

    private AnyItemType() {
    }

    public static AnyItemType getInstance() {
        return INSTANCE;
    }

    public int getPrimitiveType() {
        // Gives Type.NODE, whereas Saxon's item() gives Type.ITEM.
        return Type.NODE;
    }
}
