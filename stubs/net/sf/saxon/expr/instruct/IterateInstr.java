/* Stand-in for the host engine's IterateInstr (xsl:iterate), with only the members this project calls. */
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.RebindingMap;

/** The body is the host's; this stand-in only says whether the host could compile it, as it is told. */
public class IterateInstr extends ForEach {

    private final boolean compilable;

    public IterateInstr(Expression select, Expression action, boolean compilable) {
        super(select, action, false, null);
        this.compilable = compilable;
    }

    public boolean isCompilable() {
        return compilable;
    }

    public Expression copy(RebindingMap rebindings) {
        return new IterateInstr(getSelect().copy(rebindings), getAction().copy(rebindings), compilable);
    }

    public String getExpressionName() {
        return "xsl:iterate";
    }
}
