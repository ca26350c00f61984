/* Stand-in for the host engine's XPathParser. The host's XPath parser is not part of this stand-in,
 * so it parses nothing. */
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.trans.XPathException;

public class XPathParser {

    private int languageLevel = 31;

    /** The XPath version to parse, as 31 for 3.1. */
    public void setLanguageLevel(int level) {
        this.languageLevel = level;
    }

    /**
     * Unlike Saxon's parser, which compiles the text into an expression tree, this method always
     * throws, so no XPath text ever parses here.
     */
    public Expression parse(String expression, StaticContext env) throws XPathException {
        throw new XPathException("Cannot parse the XPath expression " + expression
                + ": the host engine's XPath parser is not part of this stand-in");
    }
}
