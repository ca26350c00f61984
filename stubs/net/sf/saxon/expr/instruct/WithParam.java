/* Stand-in for the host engine's WithParam: an xsl:with-param, with the slot of the parameter it sets. */
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.StructuredQName;

public class WithParam {

    private final StructuredQName name;
    private final Expression select;
    private final int slot;

    public WithParam(StructuredQName name, Expression select, int slot) {
        this.name = name;
        this.select = select;
        this.slot = slot;
    }

    public StructuredQName getVariableQName() {
        return name;
    }

    public Expression getSelectExpression() {
        return select;
    }

    public int getSlotNumber() {
        return slot;
    }
}
