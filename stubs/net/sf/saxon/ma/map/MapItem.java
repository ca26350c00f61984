/* Stand-in for the host engine's MapItem: a map, as an item, whose entries can be iterated. */
package net.sf.saxon.ma.map;

import net.sf.saxon.om.Item;

public interface MapItem extends Item, Iterable<KeyValuePair> {
}
