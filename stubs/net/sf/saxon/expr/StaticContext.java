/* Stand-in for the host engine's StaticContext, with only the members this project calls. */
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RetainedStaticContext;

public interface StaticContext {

    RetainedStaticContext makeRetainedStaticContext();
}
