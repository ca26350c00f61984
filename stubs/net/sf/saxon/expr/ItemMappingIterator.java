/* Stand-in for the host engine's ItemMappingIterator: applies a mapping function to each item, dropping nulls. */
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class ItemMappingIterator implements SequenceIterator {

    private final SequenceIterator base;
    private final ItemMappingFunction action;

    public ItemMappingIterator(SequenceIterator base, ItemMappingFunction action) {
        this.base = base;
        this.action = action;
    }

    protected SequenceIterator getBaseIterator() {
        return base;
    }

    protected ItemMappingFunction getMappingFunction() {
        return action;
    }

    public Item next() throws XPathException {
        for (Item in; (in = base.next()) != null; ) {
            Item out = action.mapItem(in);
            if (out != null) {
                return out;
            }
        }
        return null;
    }

    public void close() {
        base.close();
    }
}
