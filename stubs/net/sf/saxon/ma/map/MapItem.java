/* Stand-in for the host engine's MapItem: an XDM map, with only the members this project calls. */
package net.sf.saxon.ma.map;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

public interface MapItem extends Item, Iterable<KeyValuePair> {

    /** The value held under the key, or null if the map has no such key. */
    Sequence get(AtomicValue key);

    int size();

    default CharSequence getStringValueCS() {
        throw new UnsupportedOperationException("A map has no string value");
    }

    default String getStringValue() {
        return getStringValueCS().toString();
    }

    default AtomicSequence atomize() throws XPathException {
        throw new XPathException("Cannot atomize a map", "FOTY0013");
    }
}
