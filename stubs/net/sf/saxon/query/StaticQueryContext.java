/* Stand-in for the host engine's StaticQueryContext: compiles queries. The host's XQuery compiler is
 * not part of this stand-in, so it compiles nothing. */
package net.sf.saxon.query;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.XPathException;

public class StaticQueryContext {

    private final Configuration config;
    private String baseURI;

    public StaticQueryContext(Configuration config) {
        this.config = config;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public XQueryExpression compileQuery(String query) throws XPathException {
        throw new XPathException("Cannot compile the query " + query
                + ": the host engine's XQuery compiler is not part of this stand-in");
    }
}
