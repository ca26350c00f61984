/* Stand-in for the host engine's IntToIntHashMap, with only the members this project calls.
 * A key that is absent gives Integer.MAX_VALUE. */
package net.sf.saxon.z;

import java.util.HashMap;

public class IntToIntHashMap implements IntToIntMap {

    private final HashMap<Integer, Integer> map = new HashMap<>();

    public void put(int key, int value) {
        map.put(key, value);
    }

    public int get(int key) {
        return map.getOrDefault(key, Integer.MAX_VALUE);
    }

    public int size() {
        return map.size();
    }

    public int getDefaultValue() {
        return Integer.MAX_VALUE;
    }
}
