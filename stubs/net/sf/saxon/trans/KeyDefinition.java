/* Stand-in for the host engine's KeyDefinition: one compiled xsl:key, its match pattern and use expression. */
package net.sf.saxon.trans;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.pattern.NodeTest;

public class KeyDefinition {

    /**
     * A node test here, where Saxon keeps a Pattern.
     */
    private final NodeTest match;
    private final Expression use;

    public KeyDefinition(NodeTest match, Expression use) {
        this.match = match;
        this.use = use;
    }

    public NodeTest getMatch() {
        return match;
    }

    public Expression getUse() {
        return use;
    }
}
