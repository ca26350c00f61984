/* Stand-in for the host engine's SingletonIterator, with only the members this project calls. */
package net.sf.saxon.tree.iter;

import java.util.Collections;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public final class SingletonIterator {

    private SingletonIterator() {
    }

    public static SequenceIterator makeIterator(Item item) {
        return new ListIterator(item == null ? Collections.emptyList() : Collections.singletonList(item));
    }
}
