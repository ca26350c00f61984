/* Stand-in for the host engine's XPathExpression. The stand-in compiles no XPath: it holds the expression text,
 * makes dynamic contexts for it, and refuses when the expression would have to be compiled and evaluated. */
package net.sf.saxon.sxpath;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

public class XPathExpression {

    private final XPathStaticContext env;
    private final String text;

    public XPathExpression(XPathStaticContext env, String text) {
        this.env = env;
        this.text = text;
    }

    /** What the expression is made of; here its text. */
    public Object getInternalExpression() {
        return text;
    }

    public XPathDynamicContext createDynamicContext() {
        return new XPathDynamicContext(new XPathContextMajor(new Controller(env.getConfiguration())));
    }

    public XPathDynamicContext createDynamicContext(Controller controller, Item contextItem) throws XPathException {
        XPathContextMajor context = new XPathContextMajor(controller);
        if (contextItem != null) {
            context.setCurrentIterator(new ManualIterator(contextItem, 1));
        }
        return new XPathDynamicContext(context);
    }

    public SequenceIterator iterate(XPathDynamicContext context) throws XPathException {
        throw new XPathException("The host engine's stand-in compiles no XPath, so it cannot evaluate " + text);
    }
}
