/* Stand-in for the host engine's Function: a function item. */
package net.sf.saxon.om;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public interface Function extends Item {

    Sequence call(XPathContext context, Sequence[] args) throws XPathException;
}
