/* Stand-in for the host engine's OperandRole: how an expression uses one of its operands. */
package net.sf.saxon.expr;

public final class OperandRole {

    public static final OperandRole FOCUS_CONTROLLING_SELECT = new OperandRole(true);
    public static final OperandRole FOCUS_CONTROLLED_ACTION = new OperandRole(false);
    public static final OperandRole ATOMIC_SEQUENCE = new OperandRole(false);
    public static final OperandRole SINGLE_ATOMIC = new OperandRole(false);

    private final boolean setsNewFocus;

    public OperandRole(boolean setsNewFocus) {
        this.setsNewFocus = setsNewFocus;
    }

    /** Whether the operand sets the focus for another operand. */
    public boolean setsNewFocus() {
        return setsNewFocus;
    }
}
