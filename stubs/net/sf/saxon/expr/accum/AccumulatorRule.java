/* Stand-in for the host engine's AccumulatorRule: computes an accumulator's new value from the old one, held in slot 0. */
package net.sf.saxon.expr.accum;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.trans.rules.RuleTarget;

public class AccumulatorRule implements RuleTarget {

    private final Expression newValue;
    private final SlotManager stackFrameMap;

    public AccumulatorRule(Expression newValue, SlotManager stackFrameMap) {
        this.newValue = newValue;
        this.stackFrameMap = stackFrameMap;
    }

    public Expression getNewValueExpression() {
        return newValue;
    }

    public SlotManager getStackFrameMap() {
        return stackFrameMap;
    }
}
