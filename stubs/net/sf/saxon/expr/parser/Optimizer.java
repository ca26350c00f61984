/* Stand-in for the host engine's Optimizer, with only the members this project calls. */
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;

public class Optimizer {

    /**
     * The streamed form of the argument of the vendor's stream() function, or null if it cannot be
     * streamed. This optimizer streams nothing: the streaming compiler is not part of the stand-in.
     */
    public Expression optimizeSaxonStreamFunction(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo,
                                                  Expression argument) {
        return null;
    }
}
