/* Stand-in for the host engine's UserFunctionParameter, with only the members this project calls. */
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.om.StructuredQName;

public class UserFunctionParameter implements LocalBinding {

    private final StructuredQName name;
    private final int slot;

    public UserFunctionParameter(StructuredQName name, int slot) {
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
