/* Stand-in for the host engine's BasePatternWithPredicate: a node test pattern with a predicate, such as *[@id]. */
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;

public class BasePatternWithPredicate extends PatternWithPredicate {

    public BasePatternWithPredicate(NodeTestPattern basePattern, Expression predicate) {
        super(basePattern, predicate);
    }
}
