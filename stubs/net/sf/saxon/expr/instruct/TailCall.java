/* Stand-in for the host engine's TailCall: work left for the caller to do after an instruction returns. */
package net.sf.saxon.expr.instruct;

import net.sf.saxon.trans.XPathException;

public interface TailCall {

    TailCall processLeavingTail() throws XPathException;
}
