/* Stand-in for the host engine's Configuration, with only the members this project calls.
 * No licence is ever granted here. */
package net.sf.saxon;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.tree.util.DocumentNumberAllocator;

public class Configuration {

    private final NamePool namePool = new NamePool();
    private final DocumentNumberAllocator documentNumberAllocator = new DocumentNumberAllocator();

    public NamePool getNamePool() {
        return namePool;
    }

    public DocumentNumberAllocator getDocumentNumberAllocator() {
        return documentNumberAllocator;
    }

    /** Licensed features are not available under this stand-in. */
    public boolean isLicensedFeature(int feature) {
        return false;
    }
}
