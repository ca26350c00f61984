/* Stand-in for the host engine's XPathVariable: an external variable of an XPath expression. */
package net.sf.saxon.sxpath;

import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.EmptySequence;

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

    /** The value of the variable when none is supplied: the stand-in's variables have no default. */
    public Sequence getDefaultValue() {
        return EmptySequence.getInstance();
    }
}
