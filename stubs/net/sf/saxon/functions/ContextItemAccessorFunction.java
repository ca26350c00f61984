/* Stand-in for the host engine's ContextItemAccessorFunction, with only the members this project calls. */
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;

public abstract class ContextItemAccessorFunction extends SystemFunction {

    public abstract Expression makeContextItemExplicit();
}
