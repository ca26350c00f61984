/* Stand-in for the host engine's Sequence, with only the members this project calls. */
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public interface Sequence {

    Item head() throws XPathException;

    SequenceIterator iterate() throws XPathException;
}
