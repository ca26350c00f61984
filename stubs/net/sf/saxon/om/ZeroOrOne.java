/* Stand-in for the host engine's ZeroOrOne: a sequence of at most one item. */
package net.sf.saxon.om;

import java.util.Collections;

import net.sf.saxon.value.SequenceExtent;

public class ZeroOrOne<T extends Item> extends SequenceExtent {

    public ZeroOrOne(T item) {
        super(item == null ? Collections.emptyList() : Collections.singletonList(item));
    }
}
