/* Stand-in for the host engine's RetainedStaticContext: the static base URI and namespaces kept for run time. */
package net.sf.saxon.expr.parser;

import java.util.Map;

public class RetainedStaticContext {

    private final String staticBaseURI;
    private final Map<String, String> namespaces;

    public RetainedStaticContext(String staticBaseURI, Map<String, String> namespaces) {
        this.staticBaseURI = staticBaseURI;
        this.namespaces = namespaces;
    }

    public String getStaticBaseURIString() {
        return staticBaseURI;
    }

    /** The URI bound to the prefix, or null if it is not bound. */
    public String getURIForPrefix(String prefix) {
        return namespaces.get(prefix);
    }

    /** The in-scope namespaces, prefix to URI. */
    public Map<String, String> getNamespaces() {
        return namespaces;
    }
}
