/*
 * Extends an inversion with a SlotManager for the variables of its body, which stays null until
 * setStackFrame is called.
 */
package com.welromex.ee.stream;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.SlotManager;

/**
 * The inverted form of the body of a template rule or streamable function, with the stack frame
 * that its variables need.
 */
public class ComponentInversion extends Inversion {

    private SlotManager stackFrame;

    public ComponentInversion(Expression body) {
        super(body);
    }

    public void setStackFrame(SlotManager stackFrame) {
        this.stackFrame = stackFrame;
    }

    public SlotManager getStackFrame() {
        return stackFrame;
    }
}
