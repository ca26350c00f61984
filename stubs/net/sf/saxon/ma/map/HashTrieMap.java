/* Stand-in for the host engine's HashTrieMap: a map held in a hash table, copied when an entry is added. */
package net.sf.saxon.ma.map;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.om.AbstractItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.value.AtomicValue;

public class HashTrieMap extends AbstractItem implements MapItem {

    private final Map<AtomicMatchKey, KeyValuePair> entries = new LinkedHashMap<>();

    private static AtomicMatchKey keyOf(AtomicValue key) {
        return key.getXPathComparable(false, CodepointCollator.getInstance(), 0);
    }

    public Sequence get(AtomicValue key) {
        KeyValuePair pair = entries.get(keyOf(key));
        return pair == null ? null : pair.value;
    }

    /** A new map with the entry added. */
    public HashTrieMap addEntry(AtomicValue key, Sequence value) {
        // Every entry is copied, so each addition costs time in proportion to the map's size.
        // Saxon's HashTrieMap instead shares structure between the old map and the new one.
        HashTrieMap map = new HashTrieMap();
        map.entries.putAll(entries);
        map.entries.put(keyOf(key), new KeyValuePair(key, value));
        return map;
    }

    /** Adds an entry to this map while it is being built; true if the key was there already. */
    public boolean initialPut(AtomicValue key, Sequence value) {
        return entries.put(keyOf(key), new KeyValuePair(key, value)) != null;
    }

    public Iterator<KeyValuePair> iterator() {
        return entries.values().iterator();
    }

    public int size() {
        return entries.size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("map{");
        for (KeyValuePair pair : entries.values()) {
            sb.append(sb.length() > 4 ? ", " : "").append(pair.key).append(':').append(pair.value);
        }
        return sb.append('}').toString();
    }
}
