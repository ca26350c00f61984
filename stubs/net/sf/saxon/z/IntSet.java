/* Stand-in for the host engine's IntSet, with only the members this project calls. */
package net.sf.saxon.z;

public interface IntSet {

    IntSet copy();

    IntSet union(IntSet other);

    boolean isEmpty();

    int size();

    boolean contains(int value);

    boolean add(int value);

    IntIterator iterator();
}
