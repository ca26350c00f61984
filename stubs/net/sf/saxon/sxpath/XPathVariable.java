/* Stand-in for the host engine's XPathVariable: a variable declared for an XPath expression. */
package net.sf.saxon.sxpath;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.EmptySequence;

public class XPathVariable {

    private final StructuredQName name;
    private Sequence defaultValue = EmptySequence.getInstance();

    public XPathVariable(StructuredQName name) {
        this.name = name;
    }

    public StructuredQName getVariableQName() {
        return name;
    }

    public Sequence getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Sequence value) {
        defaultValue = value;
    }
}
