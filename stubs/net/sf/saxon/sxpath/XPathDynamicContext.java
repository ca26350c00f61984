/* Stand-in for the host engine's XPathDynamicContext: the context item and variable values of one evaluation. */
package net.sf.saxon.sxpath;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.tree.iter.ManualIterator;

public class XPathDynamicContext {

    private final XPathContextMajor context;

    XPathDynamicContext(Configuration config, Item contextItem) {
        context = new XPathContextMajor(new Controller(config));
        if (contextItem != null) {
            context.setCurrentIterator(new ManualIterator(contextItem, 1));
        }
    }

    public void setVariable(XPathVariable variable, Sequence value) {
        context.setLocalVariable(variable.getLocalSlotNumber(), value);
    }

    public XPathContext getXPathContextObject() {
        return context;
    }
}
