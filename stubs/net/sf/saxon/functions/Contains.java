/* Stand-in for the host engine's Contains: the function contains(), under the codepoint collation. */
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class Contains extends SystemFunction {

    /** Whether the first string contains the second; an empty sequence counts as the empty string. */
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item s = arguments[0].head();
        Item part = arguments[1].head();
        return BooleanValue.get((s == null ? "" : s.getStringValue()).contains(part == null ? "" : part.getStringValue()));
    }
}
