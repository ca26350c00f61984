/* Stand-in for the host engine's VariableReference: a reference to a bound variable. */
package net.sf.saxon.expr;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

public abstract class VariableReference extends Expression {

    protected final Binding binding;

    protected VariableReference(Binding binding) {
        this.binding = binding;
    }

    public Binding getBinding() {
        return binding;
    }

    public Sequence evaluateVariable(XPathContext context) throws XPathException {
        return binding.evaluateVariable(context);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return evaluateVariable(context).iterate();
    }

    /**
     * Always the any-item type in this stub, unlike Saxon, where a variable reference reports the
     * item type inferred for its variable.
     */
    public ItemType getItemType() {
        return AnyItemType.getInstance();
    }

    public int computeDependencies() {
        return binding instanceof LocalBinding ? StaticProperty.DEPENDS_ON_LOCAL_VARIABLES : 0;
    }

    public String getExpressionName() {
        return "varRef";
    }

    public String toShortString() {
        return "$" + binding.getVariableQName().getDisplayName();
    }

    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement(getExpressionName(), this);
        out.emitAttribute("name", binding.getVariableQName().getDisplayName());
        if (binding instanceof LocalBinding) {
            out.emitAttribute("slot", Integer.toString(((LocalBinding) binding).getLocalSlotNumber()));
        }
        out.endElement();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VariableReference && ((VariableReference) other).binding == binding;
    }

    @Override
    public int hashCode() {
        return binding.hashCode();
    }
}
