/* Stand-in for the host engine's TreeReceiver: turns the items appended to it into events. */
package net.sf.saxon.event;

import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

public class TreeReceiver extends ProxyReceiver {

    /**
     * Only append updates this flag, so events between two atomic values do not stop the space;
     * Saxon's TreeReceiver clears it on each event.
     */
    private boolean previousAtomic;

    public TreeReceiver(Receiver nextReceiver) {
        super(nextReceiver);
    }

    /** A node is copied; adjacent atomic values become text separated by a space. */
    public void append(Item item) throws XPathException {
        if (item instanceof NodeInfo) {
            ((NodeInfo) item).copy(nextReceiver, 0, ExplicitLocation.UNKNOWN_LOCATION);
            previousAtomic = false;
        } else {
            nextReceiver.characters((previousAtomic ? " " : "") + item.getStringValue(), ExplicitLocation.UNKNOWN_LOCATION, 0);
            previousAtomic = true;
        }
    }
}
