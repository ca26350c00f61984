/* Stand-in for the host engine's XPathContext: the dynamic context of an evaluation. */
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;

public interface XPathContext {

    XPathContextMajor newContext();

    XPathContextMinor newMinorContext();

    /** A new context with the same controller and nothing else. */
    XPathContextMajor newCleanContext();

    Configuration getConfiguration();

    Controller getController();

    void setCurrentIterator(FocusIterator iterator);

    FocusIterator getCurrentIterator();

    /** The context item, or null if there is none. */
    Item getContextItem();

    int getLast() throws XPathException;

    /** The implicit timezone, in minutes. */
    int getImplicitTimezone();

    void setLocalVariable(int slot, Sequence value);

    Sequence evaluateLocalVariable(int slot);

    SequenceReceiver getReceiver();

    void setReceiver(SequenceReceiver receiver);

    Component.M getCurrentMode();

    Rule getCurrentTemplateRule();

    /** Zero, or the name code of the instruction whose output is being evaluated into a temporary tree. */
    int getTemporaryOutputState();

    NamePool getNamePool();
}
