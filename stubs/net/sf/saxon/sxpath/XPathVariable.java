/* Stand-in for the host engine's XPathVariable: an external variable of an XPath expression. */
package net.sf.saxon.sxpath;

import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.om.StructuredQName;

public class XPathVariable implements LocalBinding {

    private final StructuredQName name;
    private final int slot;

    XPathVariable(StructuredQName name, int slot) {
        this.name = name;
        this.slot = slot;
    }

    public StructuredQName getVariableQName() {
        return name;
    }

    public int getLocalSlotNumber() {
        return slot;
    }
}
