/* Stand-in for the host engine's IntArraySet: a set of ints kept in ascending order. */
package net.sf.saxon.z;

import java.util.Iterator;
import java.util.TreeSet;

public class IntArraySet implements IntSet {

    private final TreeSet<Integer> values = new TreeSet<>();

    public IntArraySet() {
    }

    public IntArraySet(IntSet other) {
        for (IntIterator it = other.iterator(); it.hasNext(); ) {
            values.add(it.next());
        }
    }

    public IntSet copy() {
        return new IntArraySet(this);
    }

    public IntSet union(IntSet other) {
        IntArraySet result = new IntArraySet(this);
        for (IntIterator it = other.iterator(); it.hasNext(); ) {
            result.add(it.next());
        }
        return result;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public int size() {
        return values.size();
    }

    public boolean contains(int value) {
        return values.contains(value);
    }

    public boolean add(int value) {
        return values.add(value);
    }

    public IntIterator iterator() {
        Iterator<Integer> it = values.iterator();
        return new IntIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public int next() {
                return it.next();
            }
        };
    }
}
