/* Stand-in for the host engine's Function: a function that can be called with argument values. */
package net.sf.saxon.om;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public interface Function {

    Sequence call(XPathContext context, Sequence[] args) throws XPathException;
}
