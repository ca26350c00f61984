/* Stand-in for the host engine's AtomicValue, with only the members this project calls. */
package net.sf.saxon.value;

import java.util.Collections;
import java.util.Iterator;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.tree.iter.SingleAtomicIterator;

public abstract class AtomicValue implements Item, AtomicSequence {

    public abstract CharSequence getStringValueCS();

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

    @Override
    public String toString() {
        return getStringValue();
    }
}
