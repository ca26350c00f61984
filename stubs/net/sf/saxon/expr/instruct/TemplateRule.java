/* Stand-in for the host engine's TemplateRule: the body of an xsl:template with a match pattern. */
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.RuleTarget;

public class TemplateRule implements RuleTarget, Location {

    private Expression body;
    private SlotManager stackFrameMap;
    private Pattern matchPattern;

    public void setBody(Expression body) {
        this.body = body;
    }

    public Expression getBody() {
        return body;
    }

    public void setMatchPattern(Pattern pattern) {
        matchPattern = pattern;
    }

    public Pattern getMatchPattern() {
        return matchPattern;
    }

    public Location saveLocation() {
        // No position is held here, so the Location defaults report an unknown place; Saxon's
        // template rule records its system ID and line number.
        return this;
    }

    public void setStackFrameMap(SlotManager map) {
        stackFrameMap = map;
    }

    public SlotManager getStackFrameMap() {
        return stackFrameMap;
    }

    /** Prepares the rule for use; the stand-in's rules need nothing. */
    public void initialize() {
    }

    /** Runs the body, writing to the context's receiver. */
    public void apply(XPathContextMajor context) throws XPathException {
        body.process(context);
    }
}
