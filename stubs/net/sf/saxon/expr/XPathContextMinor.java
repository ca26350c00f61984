/* Stand-in for the host engine's XPathContextMinor: a context that shares its stack frame with its parent. */
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;

public class XPathContextMinor implements XPathContext {

    protected Controller controller;
    protected FocusIterator currentIterator;
    protected StackFrame stackFrame;
    protected SequenceReceiver receiver;
    protected Component.M currentMode;
    protected Rule currentTemplateRule;
    protected int temporaryOutputState;
    protected GroupIterator currentGroupIterator;

    protected XPathContextMinor() {
    }

    protected void copyFrom(XPathContextMinor other) {
        controller = other.controller;
        currentIterator = other.currentIterator;
        stackFrame = other.stackFrame;
        receiver = other.receiver;
        currentMode = other.currentMode;
        currentTemplateRule = other.currentTemplateRule;
        temporaryOutputState = other.temporaryOutputState;
        currentGroupIterator = other.currentGroupIterator;
    }

    public XPathContextMajor newContext() {
        XPathContextMajor c = new XPathContextMajor(controller);
        c.copyFrom(this);
        return c;
    }

    public XPathContextMinor newMinorContext() {
        XPathContextMinor c = new XPathContextMinor();
        c.copyFrom(this);
        return c;
    }

    public XPathContextMajor newCleanContext() {
        return new XPathContextMajor(controller);
    }

    public Configuration getConfiguration() {
        return controller.getConfiguration();
    }

    public Controller getController() {
        return controller;
    }

    public void setCurrentIterator(FocusIterator iterator) {
        currentIterator = iterator;
    }

    public FocusIterator getCurrentIterator() {
        return currentIterator;
    }

    public Item getContextItem() {
        return currentIterator == null ? null : currentIterator.current();
    }

    public int getLast() throws XPathException {
        if (currentIterator == null) {
            throw new XPathException("The context item is absent");
        }
        return currentIterator.getLength();
    }

    public int getImplicitTimezone() {
        // Always zero minutes in this stub, unlike Saxon, which takes the implicit timezone from
        // the controller.
        return 0;
    }

    public void setLocalVariable(int slot, Sequence value) {
        stackFrame.set(slot, value);
    }

    public Sequence evaluateLocalVariable(int slot) {
        return stackFrame.get(slot);
    }

    public SequenceReceiver getReceiver() {
        return receiver;
    }

    public void setReceiver(SequenceReceiver receiver) {
        this.receiver = receiver;
    }

    public Component.M getCurrentMode() {
        return currentMode;
    }

    public Rule getCurrentTemplateRule() {
        return currentTemplateRule;
    }

    public int getTemporaryOutputState() {
        return temporaryOutputState;
    }

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }
}
