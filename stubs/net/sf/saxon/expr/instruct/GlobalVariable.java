/* Stand-in for the host engine's GlobalVariable, with only the members this project calls. */
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;

public class GlobalVariable extends Actor implements Binding {

    private final StructuredQName name;
    private boolean indexed;

    public GlobalVariable(StructuredQName name) {
        this.name = name;
    }

    public StructuredQName getVariableQName() {
        return name;
    }

    public boolean isIndexedVariable() {
        return indexed;
    }

    public void setIndexedVariable() {
        indexed = true;
    }

    public Sequence evaluateVariable(XPathContext context) {
        return context.getController().getBindery(getPackageData()).getGlobalVariableValue(this);
    }
}
