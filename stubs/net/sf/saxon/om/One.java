/* Stand-in for the host engine's One: a sequence of exactly one item. */
package net.sf.saxon.om;

import java.util.Collections;

import net.sf.saxon.value.SequenceExtent;

public class One<T extends Item> extends SequenceExtent {

    public One(T item) {
        super(Collections.singletonList(item));
    }
}
