/* Stand-in for the host engine's FunctionLibrary, with only the members this project calls. */
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;

public interface FunctionLibrary {

    boolean isAvailable(SymbolicName.F functionName);

    Expression bind(SymbolicName.F functionName, Expression[] staticArgs, StaticContext env) throws XPathException;

    FunctionLibrary copy();

    Function getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException;
}
