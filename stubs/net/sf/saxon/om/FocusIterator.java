/* Stand-in for the host engine's FocusIterator: an iterator that knows its current item and position. */
package net.sf.saxon.om;

import net.sf.saxon.expr.LastPositionFinder;

public interface FocusIterator extends SequenceIterator, LastPositionFinder {

    /** The item last returned by next(), or null before the first and after the last. */
    Item current();

    /** The position of the current item, starting at 1; 0 before the first, -1 after the last. */
    int position();
}
