/* Stand-in for the host engine's SymbolicName, with only the members this project calls. */
package net.sf.saxon.trans;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;

/**
 * No equals or hashCode here, so names compare by identity; Saxon's compare them by kind and name.
 */
public class SymbolicName {

    private final StructuredQName name;
    private int componentKind = -1;

    public SymbolicName(StructuredQName name) {
        this.name = name;
    }

    /** @param componentKind the fingerprint of the declaration, such as StandardNames.XSL_TEMPLATE */
    public SymbolicName(int componentKind, StructuredQName name) {
        this(name);
        this.componentKind = componentKind;
    }

    public int getComponentKind() {
        return componentKind;
    }

    public StructuredQName getComponentName() {
        return name;
    }

    /** The symbolic name of a function: its name and arity. */
    public static class F extends SymbolicName {

        private final int arity;

        public F(StructuredQName name, int arity) {
            super(StandardNames.XSL_FUNCTION, name);
            this.arity = arity;
        }

        public int getArity() {
            return arity;
        }
    }
}
