/* Stand-in for the host engine's XPathEvaluator. The host's XPath compiler is not part of this
 * stand-in, so it compiles nothing. */
package net.sf.saxon.sxpath;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.XPathException;

public class XPathEvaluator {

    private final IndependentContext staticContext;

    public XPathEvaluator(Configuration config) {
        this.staticContext = new IndependentContext(config);
    }

    public IndependentContext getStaticContext() {
        return staticContext;
    }

    public XPathExpression createExpression(String expression) throws XPathException {
        throw new XPathException("Cannot compile the XPath expression " + expression
                + ": the host engine's XPath compiler is not part of this stand-in");
    }
}
