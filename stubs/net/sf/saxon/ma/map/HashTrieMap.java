/* Stand-in for the host engine's HashTrieMap: a map whose keys match as the atomic values match. */
package net.sf.saxon.ma.map;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.value.AtomicValue;

public class HashTrieMap implements MapItem {

    private final Map<AtomicMatchKey, KeyValuePair> entries = new LinkedHashMap<>();

    private static AtomicMatchKey keyOf(AtomicValue key) {
        return key.getXPathComparable(false, CodepointCollator.getInstance(), 0);
    }

    /** Adds or replaces an entry while the map is being built. */
    public void initialPut(AtomicValue key, Sequence value) {
        entries.put(keyOf(key), new KeyValuePair(key, value));
    }

    public Sequence get(AtomicValue key) {
        KeyValuePair pair = entries.get(keyOf(key));
        return pair == null ? null : pair.value;
    }

    public int size() {
        return entries.size();
    }

    public Iterator<KeyValuePair> iterator() {
        return entries.values().iterator();
    }
}
