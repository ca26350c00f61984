/* Stand-in for the host engine's SystemFunctionCall: a call on a built-in function. */
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceExtent;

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

    public Expression getArg(int n) {
        return arguments.get(n).getChildExpression();
    }

    /** The function's static context is that of its call. */
    public void setRetainedStaticContext(RetainedStaticContext rsc) {
        super.setRetainedStaticContext(rsc);
        target.setRetainedStaticContext(rsc);
    }

    /** Evaluates the arguments and calls the function on their values. */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Sequence[] args = new Sequence[arguments.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = SequenceExtent.makeSequenceExtent(getArg(i).iterate(context));
        }
        return target.call(context, args).iterate();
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
