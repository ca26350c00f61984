/* Stand-in for the host engine's XPathContextMajor: a context with a stack frame of its own. */
package net.sf.saxon.expr;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.rules.Rule;

public class XPathContextMajor extends XPathContextMinor {

    private Component currentComponent;
    private ParameterSet localParameters;
    private ParameterSet tunnelParameters;

    public XPathContextMajor(Controller controller) {
        this.controller = controller;
        this.stackFrame = new StackFrame();
    }

    /** A context for another thread: the same focus and variables as the given context. */
    public static XPathContextMajor newThreadContext(XPathContextMinor prev) {
        return prev.newContext();
    }

    /** Give the context a new stack frame for the variables that the slot manager allocates. */
    public void openStackFrame(SlotManager map) {
        // The slot manager is ignored in this stub and the new frame starts empty, whereas Saxon
        // sizes the frame from the slot manager's variable count.
        stackFrame = new StackFrame();
    }

    /** Give the context a stack frame holding the given values. */
    public void setStackFrame(SlotManager map, Sequence[] variables) {
        // The slot manager is ignored here too, whereas Saxon keeps it with the values in the new
        // frame.
        stackFrame = new StackFrame();
        for (int i = 0; i < variables.length; i++) {
            stackFrame.set(i, variables[i]);
        }
    }

    public void setCurrentComponent(Component component) {
        currentComponent = component;
    }

    public void setTemporaryOutputState(int state) {
        temporaryOutputState = state;
    }

    public void setLocalParameters(ParameterSet parameters) {
        localParameters = parameters;
    }

    public void setTunnelParameters(ParameterSet parameters) {
        tunnelParameters = parameters;
    }

    public ParameterSet getLocalParameters() {
        return localParameters;
    }

    public ParameterSet getTunnelParameters() {
        return tunnelParameters;
    }

    public void setCurrentTemplateRule(Rule rule) {
        currentTemplateRule = rule;
    }

    public void setCurrentMode(Component.M mode) {
        currentMode = mode;
    }

    public void setCurrentGroupIterator(GroupIterator iterator) {
        currentGroupIterator = iterator;
    }

    public GroupIterator getCurrentGroupIterator() {
        return currentGroupIterator;
    }
}
