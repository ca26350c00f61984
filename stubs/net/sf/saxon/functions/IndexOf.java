/* Stand-in for the host engine's IndexOf: the function index-of(). */
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;

public class IndexOf extends SystemFunction {

    /** Compares under the default collation, the only one the stand-in has. */
    public AtomicComparer getAtomicComparer(XPathContext context) {
        return new GenericAtomicComparer(CodepointCollator.getInstance(), context);
    }
}
