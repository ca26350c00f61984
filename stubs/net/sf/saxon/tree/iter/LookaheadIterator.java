/* Stand-in for the host engine's LookaheadIterator, with only the members this project calls. */
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.SequenceIterator;

public interface LookaheadIterator extends SequenceIterator {

    boolean hasNext();
}
