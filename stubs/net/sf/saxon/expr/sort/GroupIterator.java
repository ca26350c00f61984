/* Stand-in for the host engine's GroupIterator: iterates over groups, delivering the first item of each. */
package net.sf.saxon.expr.sort;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.SequenceIterator;

public interface GroupIterator extends SequenceIterator {

    AtomicSequence getCurrentGroupingKey();

    SequenceIterator iterateCurrentGroup();
}
