/* Stand-in for the host engine's NextMatch: xsl:next-match. */
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.parser.RebindingMap;

public class NextMatch extends Instruction implements ITemplateCall {

    private final WithParam[] params;
    private final Operand[] selects;

    public NextMatch(WithParam... params) {
        this.params = params;
        selects = new Operand[params.length];
        for (int i = 0; i < params.length; i++) {
            selects[i] = new Operand(this, params[i].getSelectExpression(), new OperandRole(0, OperandUsage.NAVIGATION));
        }
    }

    public WithParam[] getActualParams() {
        return params;
    }

    public WithParam[] getTunnelParams() {
        // This is always empty here, since the constructor takes no tunnel parameters; Saxon's
        // NextMatch returns the tunnel xsl:with-param children it holds.
        return new WithParam[0];
    }

    public Iterable<Operand> operands() {
        return operandList(selects);
    }

    public Expression copy(RebindingMap rebindings) {
        return new NextMatch(params);
    }

    public String getStreamerName() {
        return "NextMatch";
    }
}
