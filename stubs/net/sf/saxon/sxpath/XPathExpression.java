/* Stand-in for the host engine's XPathExpression: a compiled XPath expression with its static context. */
package net.sf.saxon.sxpath;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class XPathExpression {

    private final IndependentContext env;
    private final Expression expression;

    /** Made by the compiler from the static context and the compiled expression. */
    public XPathExpression(IndependentContext env, Expression expression) {
        this.env = env;
        this.expression = expression;
    }

    public Expression getInternalExpression() {
        return expression;
    }

    public XPathDynamicContext createDynamicContext(Item contextItem) {
        return new XPathDynamicContext(env.getConfiguration(), contextItem);
    }

    public SequenceIterator iterate(XPathDynamicContext context) throws XPathException {
        return expression.iterate(context.getXPathContextObject());
    }
}
