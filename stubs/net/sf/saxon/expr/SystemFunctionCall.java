/* Stand-in for the host engine's SystemFunctionCall: a call on a built-in or vendor function. */
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceExtent;

public class SystemFunctionCall extends StaticFunctionCall {

    private final SystemFunction function;
    private final Operand[] arguments;

    public SystemFunctionCall(SystemFunction function, Expression... args) {
        this.function = function;
        arguments = new Operand[args.length];
        for (int i = 0; i < args.length; i++) {
            arguments[i] = new Operand(this, args[i], function.getOperandRole(i));
        }
    }

    public SystemFunction getTargetFunction() {
        return function;
    }

    public Expression getArg(int n) {
        return arguments[n].getChildExpression();
    }

    public int getArity() {
        return arguments.length;
    }

    public Expression[] getArguments() {
        Expression[] args = new Expression[arguments.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = getArg(i);
        }
        return args;
    }

    public Iterable<Operand> operands() {
        return operandList(arguments);
    }

    public boolean isCallOn(Class<?> functionClass) {
        return functionClass.isInstance(function);
    }

    /** The function's static context is that of its call. */
    public void setRetainedStaticContext(RetainedStaticContext rsc) {
        super.setRetainedStaticContext(rsc);
        function.setRetainedStaticContext(rsc);
    }

    /** Optimizes the arguments, then lets the function replace the call by a better form. */
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        super.optimize(visitor, contextInfo);
        Expression optimized = function.makeOptimizedFunctionCall(visitor, contextInfo, getArguments());
        return optimized == null ? this : optimized;
    }

    public ItemType getItemType() {
        // This is always the any-item type here; Saxon asks the function for the result type that
        // fits its arguments.
        return AnyItemType.getInstance();
    }

    /** Evaluates the arguments and calls the function on their values. */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Sequence[] values = new Sequence[arguments.length];
        for (int i = 0; i < values.length; i++) {
            // Each argument is read in full before the call; Saxon may pass arguments as lazily
            // evaluated values.
            values[i] = SequenceExtent.makeSequenceExtent(getArg(i).iterate(context));
        }
        return function.call(context, values).iterate();
    }

    public Expression copy(RebindingMap rebindings) {
        Expression[] args = getArguments();
        for (int i = 0; i < args.length; i++) {
            args[i] = args[i].copy(rebindings);
        }
        return new SystemFunctionCall(function, args);
    }

    public String getExpressionName() {
        return function.getFunctionName().getLocalPart();
    }

    public String toShortString() {
        StringBuilder sb = new StringBuilder(function.getFunctionName().getDisplayName()).append('(');
        for (int i = 0; i < arguments.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(getArg(i).toShortString());
        }
        return sb.append(')').toString();
    }
}
