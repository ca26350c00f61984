/* Stand-in for the host engine's DocumentSorter, with only the members this project calls. */
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.Expression;

public abstract class DocumentSorter extends Expression {

    public abstract Expression getBaseExpression();
}
