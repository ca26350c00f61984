/* Stand-in for the host engine's XPathContextMajor: a context with a stack frame of its own. */
package net.sf.saxon.expr;

import net.sf.saxon.Controller;

public class XPathContextMajor extends XPathContextMinor {

    public XPathContextMajor(Controller controller) {
        this.controller = controller;
        this.stackFrame = new StackFrame();
    }

    /** A context for another thread: the same focus and variables as the given context. */
    public static XPathContextMajor newThreadContext(XPathContextMinor prev) {
        return prev.newContext();
    }
}
