/* Stand-in for the host engine's Choose: xsl:choose, or an XPath if-then-else. */
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.parser.RebindingMap;

public class Choose extends Instruction {

    private final Operand[] conditions;
    private final Operand[] actions;

    public Choose(Expression[] conditions, Expression[] actions) {
        this.conditions = new Operand[conditions.length];
        this.actions = new Operand[actions.length];
        for (int i = 0; i < conditions.length; i++) {
            this.conditions[i] = new Operand(this, conditions[i], new OperandRole(0, OperandUsage.INSPECTION));
            this.actions[i] = new Operand(this, actions[i], new OperandRole(OperandRole.IN_CHOICE_GROUP, OperandUsage.TRANSMISSION));
        }
    }

    public int size() {
        return conditions.length;
    }

    public Iterable<Operand> conditions() {
        return operandList(conditions);
    }

    public Expression getCondition(int i) {
        return conditions[i].getChildExpression();
    }

    public Expression getAction(int i) {
        return actions[i].getChildExpression();
    }

    /** Each condition followed by its action. */
    public Iterable<Operand> operands() {
        List<Operand> list = new ArrayList<>();
        for (int i = 0; i < conditions.length; i++) {
            list.add(conditions[i]);
            list.add(actions[i]);
        }
        return list;
    }

    public Expression copy(RebindingMap rebindings) {
        Expression[] c = new Expression[conditions.length];
        Expression[] a = new Expression[actions.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = getCondition(i).copy(rebindings);
            a[i] = getAction(i).copy(rebindings);
        }
        return new Choose(c, a);
    }

    public String getStreamerName() {
        return "Choose";
    }
}
