/* Stand-in for the host engine's XQueryExpression: a compiled query. Only the host's XQuery compiler
 * makes one, and it is not part of this stand-in. */
package net.sf.saxon.query;

import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public abstract class XQueryExpression {

    /** Runs the query on the context item (may be null) with the given external variables. */
    public abstract SequenceIterator iterator(Item contextItem, Map<StructuredQName, Sequence> parameters,
                                              XPathContext context) throws XPathException;
}
