/* Stand-in for the host engine's ComparisonExpression, with only the members this project calls. */
package net.sf.saxon.expr;

import net.sf.saxon.expr.sort.AtomicComparer;

public interface ComparisonExpression {

    Expression getLhsExpression();

    Expression getRhsExpression();

    AtomicComparer getAtomicComparer();

    boolean convertsUntypedToOther();
}
