/* Stand-in for the host engine's FocusTrackingIterator: tracks the current item and position of another iterator. */
package net.sf.saxon.om;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.trans.XPathException;

public class FocusTrackingIterator implements FocusIterator {

    private final SequenceIterator base;
    private Item current;
    private int position = 0;

    public FocusTrackingIterator(SequenceIterator base) {
        this.base = base;
    }

    public Item next() throws XPathException {
        current = base.next();
        position = current == null ? -1 : position + 1;
        return current;
    }

    public Item current() {
        return current;
    }

    public int position() {
        return position;
    }

    /**
     * Saxon works out the length for any base iterator, while this stub throws unless the base can
     * report the length itself.
     */
    public int getLength() throws XPathException {
        if (base instanceof LastPositionFinder) {
            return ((LastPositionFinder) base).getLength();
        }
        throw new XPathException("The last position of this sequence is not known");
    }

    public void close() {
        base.close();
    }
}
