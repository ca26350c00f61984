/* Stand-in for the host engine's XPathExpression. The stand-in compiles no XPath: an expression is either one
 * built by hand, as the compiler would have, which it evaluates, or only the text, which it refuses to evaluate. */
package net.sf.saxon.sxpath;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

public class XPathExpression {

    private final XPathStaticContext env;
    private final Expression expression;
    private final String text;

    public XPathExpression(XPathStaticContext env, String text) {
        this.env = env;
        this.expression = null;
        this.text = text;
    }

    public XPathExpression(XPathStaticContext env, Expression expression) {
        this.env = env;
        this.expression = expression;
        this.text = null;
    }

    /** What the expression is made of: the compiled expression, or else its text. */
    public Object getInternalExpression() {
        return expression != null ? expression : text;
    }

    public XPathDynamicContext createDynamicContext() {
        return new XPathDynamicContext(new XPathContextMajor(new Controller(env.getConfiguration())));
    }

    public XPathDynamicContext createDynamicContext(Item contextItem) {
        return createDynamicContext(new Controller(env.getConfiguration()), contextItem);
    }

    public XPathDynamicContext createDynamicContext(Controller controller, Item contextItem) {
        XPathContextMajor context = new XPathContextMajor(controller);
        if (contextItem != null) {
            context.setCurrentIterator(new ManualIterator(contextItem, 1));
        }
        return new XPathDynamicContext(context);
    }

    public SequenceIterator iterate(XPathDynamicContext context) throws XPathException {
        if (expression == null) {
            throw new XPathException("The host engine's stand-in compiles no XPath, so it cannot evaluate " + text);
        }
        return expression.iterate(context.getXPathContextObject());
    }
}
