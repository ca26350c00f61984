/* Stand-in for the host engine's UnfailingIterator, with only the members this project calls. */
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public interface UnfailingIterator extends SequenceIterator {

    Item next();
}
