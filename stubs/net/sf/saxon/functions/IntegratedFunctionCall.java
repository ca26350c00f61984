/* Stand-in for the host engine's IntegratedFunctionCall: a call on an integrated extension function, with only the members this project calls. */
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.ItemType;

public class IntegratedFunctionCall extends Expression {

    private final StructuredQName name;
    private final ExtensionFunctionCall function;
    private final ItemType resultType;
    private final Operand[] arguments;

    public IntegratedFunctionCall(StructuredQName name, ExtensionFunctionCall function, ItemType resultType,
                                  Expression... arguments) {
        this.name = name;
        this.function = function;
        this.resultType = resultType;
        this.arguments = new Operand[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            this.arguments[i] = new Operand(this, arguments[i], OperandRole.ATOMIC_SEQUENCE);
        }
    }

    public ExtensionFunctionCall getFunction() {
        return function;
    }

    public Expression getArg(int n) {
        return arguments[n].getChildExpression();
    }

    public Iterable<Operand> operands() {
        return operandList(arguments);
    }

    public ItemType getItemType() {
        return resultType;
    }

    public Expression copy(RebindingMap rebindings) {
        Expression[] args = new Expression[arguments.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = getArg(i).copy(rebindings);
        }
        return new IntegratedFunctionCall(name, function, resultType, args);
    }

    public String getExpressionName() {
        return name.getDisplayName();
    }

    public String getStreamerName() {
        return "IntegratedFunctionCall";
    }
}
