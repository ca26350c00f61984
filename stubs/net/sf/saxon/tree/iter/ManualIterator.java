/* Stand-in for the host engine's ManualIterator: a focus whose item and position are set by hand. */
package net.sf.saxon.tree.iter;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class ManualIterator implements FocusIterator {

    private Item item;
    private int position;
    private LastPositionFinder lastPositionFinder;

    public ManualIterator(Item item, int position) {
        this.item = item;
        this.position = position;
    }

    public ManualIterator() {
        this(null, 0);
    }

    public ManualIterator(Item item) {
        this(item, 1);
    }

    public void setContextItem(Item item) {
        this.item = item;
    }

    public void incrementPosition() {
        position++;
    }

    public void setLastPositionFinder(LastPositionFinder finder) {
        this.lastPositionFinder = finder;
    }

    public Item next() {
        return null;
    }

    public Item current() {
        return item;
    }

    public int position() {
        return position;
    }

    public int getLength() throws XPathException {
        if (lastPositionFinder == null) {
            throw new XPathException("The last position of this sequence is not known");
        }
        return lastPositionFinder.getLength();
    }
}
