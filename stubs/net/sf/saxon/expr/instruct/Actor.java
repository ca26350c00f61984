/* Stand-in for the host engine's Actor: a component of a package. */
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.PackageData;

public abstract class Actor {

    private PackageData packageData;

    public PackageData getPackageData() {
        return packageData;
    }
}
