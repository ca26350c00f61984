/* Stand-in for the host engine's LocalVariableReference: a reference to a local variable. */
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;

public class LocalVariableReference extends VariableReference {

    public LocalVariableReference(LocalBinding binding) {
        super(binding);
    }

    public Expression copy(RebindingMap rebindings) {
        // The rebindings map is ignored, so the copy keeps the old binding; Saxon uses the mapped
        // binding when there is one.
        return new LocalVariableReference((LocalBinding) binding);
    }
}
