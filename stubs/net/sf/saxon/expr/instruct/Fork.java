/* Stand-in for the host engine's Fork: xsl:fork, whose branches read the same input. */
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.parser.RebindingMap;

public class Fork extends Instruction {

    private final Operand[] branches;

    public Fork(Expression... branches) {
        this.branches = new Operand[branches.length];
        for (int i = 0; i < branches.length; i++) {
            this.branches[i] = new Operand(this, branches[i], new OperandRole(0, OperandUsage.TRANSMISSION));
        }
    }

    public int getSize() {
        return branches.length;
    }

    public Iterable<Operand> operands() {
        return operandList(branches);
    }

    public Expression copy(RebindingMap rebindings) {
        Expression[] copies = new Expression[branches.length];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = branches[i].getChildExpression().copy(rebindings);
        }
        return new Fork(copies);
    }

    public String getStreamerName() {
        return "Fork";
    }
}
