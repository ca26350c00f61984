/* Stand-in for the host engine's SequenceIterator, with only the members this project calls. */
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public interface SequenceIterator {

    /** Property bit: the iterator implements LastPositionFinder. */
    int LAST_POSITION_FINDER = 2;

    /** Property bit: the iterator implements LookaheadIterator. */
    int LOOKAHEAD = 4;

    Item next() throws XPathException;

    default void close() {
    }

    default int getProperties() {
        return 0;
    }
}
