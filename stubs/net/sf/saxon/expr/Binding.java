/* Stand-in for the host engine's Binding: a declaration that binds a variable name to a value. */
package net.sf.saxon.expr;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public interface Binding {

    StructuredQName getVariableQName();

    Sequence evaluateVariable(XPathContext context) throws XPathException;
}
