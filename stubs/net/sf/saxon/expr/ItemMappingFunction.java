/* Stand-in for the host engine's ItemMappingFunction: maps one item to one item or to nothing. */
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public interface ItemMappingFunction {

    Item mapItem(Item item) throws XPathException;
}
