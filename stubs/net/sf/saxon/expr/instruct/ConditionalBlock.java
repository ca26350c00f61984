/* Stand-in for the host engine's ConditionalBlock: a sequence constructor with xsl:on-empty or xsl:on-non-empty children. */
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.parser.RebindingMap;

public class ConditionalBlock extends Instruction {

    private final Operand[] children;

    public ConditionalBlock(Expression... children) {
        this.children = new Operand[children.length];
        for (int i = 0; i < children.length; i++) {
            this.children[i] = new Operand(this, children[i], new OperandRole(0, OperandUsage.TRANSMISSION));
        }
    }

    public int size() {
        return children.length;
    }

    public Expression getChildExpression(int n) {
        return children[n].getChildExpression();
    }

    public Iterable<Operand> operands() {
        return operandList(children);
    }

    public Expression copy(RebindingMap rebindings) {
        Expression[] copies = new Expression[children.length];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = getChildExpression(i).copy(rebindings);
        }
        return new ConditionalBlock(copies);
    }

    public String getStreamerName() {
        return "ConditionalBlock";
    }
}
