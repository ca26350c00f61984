/* Stand-in for the host engine's AtomicIterator, with only the members this project calls. */
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.AtomicValue;

public interface AtomicIterator extends SequenceIterator {

    AtomicValue next();
}
