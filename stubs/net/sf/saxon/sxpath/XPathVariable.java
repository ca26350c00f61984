/* Stand-in for the host engine's XPathVariable: a variable declared for an XPath expression. */
package net.sf.saxon.sxpath;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.EmptySequence;

public class XPathVariable {

    private final StructuredQName name;

    public XPathVariable(StructuredQName name) {
        this.name = name;
    }

    public StructuredQName getVariableQName() {
        return name;
    }

    /** The value of the variable when none is supplied: the stand-in's variables have no default. */
    public Sequence getDefaultValue() {
        return EmptySequence.getInstance();
    }
}
