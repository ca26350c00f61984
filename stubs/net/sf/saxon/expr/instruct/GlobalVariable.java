/* Stand-in for the host engine's GlobalVariable, with only the members this project calls. */
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;

public class GlobalVariable extends Actor implements Binding {

    private final StructuredQName name;
    private boolean indexed;
    private Expression select;
    private boolean assignable;

    public GlobalVariable(StructuredQName name) {
        this.name = name;
    }

    public StructuredQName getVariableQName() {
        return name;
    }

    public void setSelectExpression(Expression select) {
        this.select = select;
    }

    public Expression getSelectExpression() {
        return select;
    }

    /** Set for a variable that the vendor assignable attribute makes assignable. */
    public void setAssignable(boolean assignable) {
        this.assignable = assignable;
    }

    public boolean isAssignable() {
        return assignable;
    }

    public boolean isIndexedVariable() {
        return indexed;
    }

    public void setIndexedVariable() {
        indexed = true;
    }

    public Sequence evaluateVariable(XPathContext context) {
        // Here the value is only read from the bindery; Saxon's GlobalVariable evaluates the
        // select expression on first use when the bindery has no value yet.
        return context.getController().getBindery(getPackageData()).getGlobalVariableValue(this);
    }
}
