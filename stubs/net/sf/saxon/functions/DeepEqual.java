/* Stand-in for the host engine's DeepEqual, with only the members this project calls. */
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

public final class DeepEqual {

    private DeepEqual() {
    }

    /** Whether two sequences have the same length and pairwise equal items: atomic values by the comparer,
     * nodes by identity (the stand-in does not compare node content). */
    public static boolean deepEqual(SequenceIterator a, SequenceIterator b, GenericAtomicComparer comparer,
                                    XPathContext context, int flags) throws XPathException {
        while (true) {
            Item x = a.next();
            Item y = b.next();
            if (x == null || y == null) {
                return x == y;
            }
            boolean equal = x instanceof AtomicValue && y instanceof AtomicValue
                    ? comparer.compareAtomicValues((AtomicValue) x, (AtomicValue) y) == 0
                    : x instanceof NodeInfo && y instanceof NodeInfo && ((NodeInfo) x).isSameNodeInfo((NodeInfo) y);
            if (!equal) {
                return false;
            }
        }
    }
}
