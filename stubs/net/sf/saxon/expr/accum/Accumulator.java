/* Stand-in for the host engine's Accumulator: an xsl:accumulator, with its initial value and rules. */
package net.sf.saxon.expr.accum;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SimpleMode;

public class Accumulator {

    private final Expression initialValue;
    private final SlotManager initialValueSlots;
    private final SimpleMode preDescentRules;
    private final SimpleMode postDescentRules;
    private final Component declaringComponent;
    private StructuredQName accumulatorName;

    public Accumulator(Expression initialValue, SlotManager initialValueSlots, SimpleMode preDescentRules,
                       SimpleMode postDescentRules, Component declaringComponent) {
        this.initialValue = initialValue;
        this.initialValueSlots = initialValueSlots;
        this.preDescentRules = preDescentRules;
        this.postDescentRules = postDescentRules;
        this.declaringComponent = declaringComponent;
    }

    public void setAccumulatorName(StructuredQName name) {
        accumulatorName = name;
    }

    public StructuredQName getAccumulatorName() {
        return accumulatorName;
    }

    public Expression getInitialValueExpression() {
        return initialValue;
    }

    public SlotManager getSlotManagerForInitialValueExpression() {
        return initialValueSlots;
    }

    public SimpleMode getPreDescentRules() {
        return preDescentRules;
    }

    public SimpleMode getPostDescentRules() {
        return postDescentRules;
    }

    public Component getDeclaringComponent() {
        return declaringComponent;
    }
}
