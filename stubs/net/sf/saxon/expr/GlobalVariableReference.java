/* Stand-in for the host engine's GlobalVariableReference: a reference to a global variable. */
package net.sf.saxon.expr;

import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.parser.RebindingMap;

public class GlobalVariableReference extends VariableReference {

    public GlobalVariableReference(GlobalVariable binding) {
        super(binding);
    }

    public Expression copy(RebindingMap rebindings) {
        return new GlobalVariableReference((GlobalVariable) binding);
    }
}
