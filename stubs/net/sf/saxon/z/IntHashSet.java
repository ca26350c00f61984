/* Stand-in for the host engine's IntHashSet, with only the members this project calls. */
package net.sf.saxon.z;

public class IntHashSet extends IntArraySet {

    public IntHashSet() {
    }

    /**
     * The capacity is ignored here, unlike Saxon's IntHashSet, which sizes its table from it.
     */
    public IntHashSet(int capacity) {
    }
}
