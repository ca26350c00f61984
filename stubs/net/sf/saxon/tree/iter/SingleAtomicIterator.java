/* Stand-in for the host engine's SingleAtomicIterator, with only the members this project calls. */
package net.sf.saxon.tree.iter;

import java.util.Collections;

import net.sf.saxon.value.AtomicValue;

public class SingleAtomicIterator extends ListIterator implements AtomicIterator {

    public SingleAtomicIterator(AtomicValue value) {
        super(Collections.singletonList(value));
    }

    public AtomicValue next() {
        return (AtomicValue) super.next();
    }
}
