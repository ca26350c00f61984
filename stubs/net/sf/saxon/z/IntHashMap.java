/* Stand-in for the host engine's IntHashMap, with only the members this project calls. */
package net.sf.saxon.z;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class IntHashMap<T> {

    private final HashMap<Integer, T> map;

    public IntHashMap() {
        map = new HashMap<>();
    }

    public IntHashMap(int capacity) {
        map = new HashMap<>(capacity);
    }

    public T get(int key) {
        return map.get(key);
    }

    public void put(int key, T value) {
        map.put(key, value);
    }

    public Iterator<T> valueIterator() {
        return map.values().iterator();
    }

    public Collection<T> valueSet() {
        return map.values();
    }

    public IntIterator keyIterator() {
        return keySet().iterator();
    }

    public IntSet keySet() {
        IntArraySet keys = new IntArraySet();
        map.keySet().forEach(keys::add);
        return keys;
    }
}
