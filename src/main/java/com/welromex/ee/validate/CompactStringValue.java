/*
 * Holds a string as a char array and presents it as a one-item atomic sequence, building a fresh
 * StringValue from the array whenever an item or string form is needed.
 */
package com.welromex.ee.validate;

import java.util.Iterator;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.tree.iter.SingleAtomicIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

public class CompactStringValue implements AtomicSequence {
    /**
     * The only state; every method derives its result from this array.
     */
    char[] value;

    public CompactStringValue(String content) {
        value = content.toCharArray();
    }


    /**
     * Get the first item in the sequence.
     *
     * @return the single string value in the sequence
     */

    public AtomicValue head() {
        // Each call allocates a new String and StringValue; nothing is cached.
        return new StringValue(new String(value));
    }

    /**
     * Get an iterator over all the items in the sequence
     *
     * @return an iterator over all the items
     */

    public AtomicIterator iterate() {
        return new SingleAtomicIterator(head());
    }

    public AtomicValue itemAt(int n) {
        // Any index other than 0, including negatives, yields null.
        return (n == 0 ? head() : null);
    }

    public int getLength() {
        // Always one item, even for an empty string.
        return 1;
    }

    public CharSequence getCanonicalLexicalRepresentation() {
        return head().getStringValueCS();
    }

    public Comparable getSchemaComparable() {
        // Compared as a plain Java String.
        return new String(value);
    }

    public CharSequence getStringValueCS() {
        return head().getStringValueCS();
    }

    public String getStringValue() {
        return head().getStringValue();
    }

    public GroundedValue subsequence(int start, int length) {
        return head().subsequence(start, length);
    }

    public boolean effectiveBooleanValue() throws XPathException {
        // True exactly when the string is non-empty, so "" is false and "0" is true.
        return value.length != 0;
    }

    public GroundedValue reduce() {
        return head();
    }

    public Iterator<AtomicValue> iterator() {
        return head().iterator();
    }

    @Override
    public String toString() {
        // Wraps the content in double quotes without escaping.
        return "\"" + new String(value) + '"';
    }
}
