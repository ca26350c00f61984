/* Stand-in for the host engine's AtomicValue, with only the members this project calls. */
package net.sf.saxon.value;

import java.util.Collections;
import java.util.Iterator;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.tree.iter.SingleAtomicIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;

public abstract class AtomicValue implements Item, AtomicSequence, ConversionResult {

    public abstract CharSequence getStringValueCS();

    public abstract BuiltInAtomicType getPrimitiveType();

    /** A key equal to the key of every value that this one is equal to under XPath comparison. */
    public abstract AtomicMatchKey getXPathComparable(boolean ordered, StringCollator collator, int implicitTimezone);

    public String getStringValue() {
        return getStringValueCS().toString();
    }

    public CharSequence getCanonicalLexicalRepresentation() {
        return getStringValueCS();
    }

    public AtomicValue head() {
        return this;
    }

    public AtomicIterator iterate() {
        return new SingleAtomicIterator(this);
    }

    public AtomicValue itemAt(int n) {
        return n == 0 ? this : null;
    }

    public AtomicSequence atomize() {
        return this;
    }

    public Iterator<AtomicValue> iterator() {
        return Collections.singletonList(this).iterator();
    }

    /**
     * Every subclass here, numbers included, inherits this string key, so 10 sorts before 9;
     * Saxon's numeric values give numeric schema comparison keys.
     */
    public Comparable getSchemaComparable() {
        return getStringValue();
    }

    @Override
    public String toString() {
        return getStringValue();
    }
}
