/* Stand-in for the host engine's Actor: a component of a package. */
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.trans.SymbolicName;

public abstract class Actor {

    private PackageData packageData;
    private Component declaringComponent;
    private SymbolicName symbolicName;

    public PackageData getPackageData() {
        return packageData;
    }

    public Component getDeclaringComponent() {
        return declaringComponent;
    }

    public void setDeclaringComponent(Component component) {
        declaringComponent = component;
    }

    /** The kind and name of the component, as the compiler sets them. */
    public SymbolicName getSymbolicName() {
        return symbolicName;
    }

    public void setSymbolicName(SymbolicName name) {
        symbolicName = name;
    }
}
