/* Stand-in for the host engine's IntEmptySet: the empty set of integers. */
package net.sf.saxon.z;

public final class IntEmptySet extends IntArraySet {

    private static final IntEmptySet INSTANCE = new IntEmptySet();

    public static IntEmptySet getInstance() {
        return INSTANCE;
    }

    /** The empty set is shared, so nothing may be added to it. */
    public boolean add(int value) {
        throw new UnsupportedOperationException();
    }
}
