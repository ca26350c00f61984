/* Stand-in for the host engine's ContextItemStaticInfo: what is known statically about the context item. */
package net.sf.saxon.expr.parser;

import net.sf.saxon.type.ItemType;

public class ContextItemStaticInfo {

    private final ItemType itemType;

    public ContextItemStaticInfo(ItemType itemType, boolean contextMaybeUndefined) {
        this.itemType = itemType;
    }

    public ItemType getItemType() {
        return itemType;
    }
}
