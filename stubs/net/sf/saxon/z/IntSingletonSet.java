/* Stand-in for the host engine's IntSingletonSet: a set that starts with one value. */
package net.sf.saxon.z;

public class IntSingletonSet extends IntArraySet {

    /**
     * Later adds succeed here, unlike Saxon's immutable IntSingletonSet, whose add throws.
     */
    public IntSingletonSet(int value) {
        add(value);
    }
}
