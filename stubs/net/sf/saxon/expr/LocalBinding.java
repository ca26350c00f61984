/* Stand-in for the host engine's LocalBinding: a binding held in a slot of the stack frame. */
package net.sf.saxon.expr;

import net.sf.saxon.om.Sequence;

public interface LocalBinding extends Binding {

    int getLocalSlotNumber();

    default Sequence evaluateVariable(XPathContext context) {
        return context.evaluateLocalVariable(getLocalSlotNumber());
    }
}
