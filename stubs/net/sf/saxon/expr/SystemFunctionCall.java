/* Stand-in for the host engine's SystemFunctionCall: a call on a built-in function. */
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

public class SystemFunctionCall extends Expression {

    private final SystemFunction target;
    private final List<Operand> arguments = new ArrayList<>();

    public SystemFunctionCall(SystemFunction target, Expression... arguments) {
        this.target = target;
        for (Expression arg : arguments) {
            this.arguments.add(new Operand(this, arg, OperandRole.ATOMIC_SEQUENCE));
        }
    }

    public SystemFunction getTargetFunction() {
        return target;
    }

    public Iterable<Operand> operands() {
        return arguments;
    }

    public ItemType getItemType() {
        return AnyItemType.getInstance();
    }

    public Expression copy(RebindingMap rebindings) {
        Expression[] args = new Expression[arguments.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = arguments.get(i).getChildExpression().copy(rebindings);
        }
        return new SystemFunctionCall(target, args);
    }

    public String getExpressionName() {
        return "sysFuncCall";
    }
}
