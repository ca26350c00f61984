/* Stand-in for the host engine's OperandRole: how an expression uses one of its operands. */
package net.sf.saxon.expr;

import net.sf.saxon.value.SequenceType;

public final class OperandRole {

    /** Property bits. */
    public static final int SETS_NEW_FOCUS = 1;
    public static final int USES_NEW_FOCUS = 2;
    public static final int HIGHER_ORDER = 4;
    public static final int IN_CHOICE_GROUP = 8;

    public static final OperandRole FOCUS_CONTROLLING_SELECT = new OperandRole(SETS_NEW_FOCUS, OperandUsage.TRANSMISSION);
    public static final OperandRole FOCUS_CONTROLLED_ACTION =
            new OperandRole(USES_NEW_FOCUS | HIGHER_ORDER, OperandUsage.TRANSMISSION);
    /**
     * Both atomic roles require only any sequence or an optional item here; Saxon's require atomic
     * values.
     */
    public static final OperandRole ATOMIC_SEQUENCE = new OperandRole(0, OperandUsage.ABSORPTION);
    public static final OperandRole SINGLE_ATOMIC = new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.OPTIONAL_ITEM);

    private final int properties;
    private final OperandUsage usage;
    private final SequenceType requiredType;

    public OperandRole(boolean setsNewFocus) {
        this(setsNewFocus ? SETS_NEW_FOCUS : 0, OperandUsage.NAVIGATION);
    }

    public OperandRole(int properties, OperandUsage usage) {
        this(properties, usage, SequenceType.ANY_SEQUENCE);
    }

    public OperandRole(int properties, OperandUsage usage, SequenceType requiredType) {
        this.properties = properties;
        this.usage = usage;
        this.requiredType = requiredType;
    }

    /** Whether the operand sets the focus for another operand. */
    public boolean setsNewFocus() {
        return (properties & SETS_NEW_FOCUS) != 0;
    }

    public boolean hasSameFocus() {
        return (properties & USES_NEW_FOCUS) == 0;
    }

    public boolean isEvaluatedRepeatedly() {
        return (properties & HIGHER_ORDER) != 0;
    }

    public boolean isInChoiceGroup() {
        return (properties & IN_CHOICE_GROUP) != 0;
    }

    public OperandUsage getUsage() {
        return usage;
    }

    public SequenceType getRequiredType() {
        return requiredType;
    }
}
