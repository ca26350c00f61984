/* Stand-in for the host engine's RetainedStaticContext: the parts of the static context kept at run time. */
package net.sf.saxon.expr.parser;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Configuration;

public class RetainedStaticContext {

    private final Configuration config;
    private final String staticBaseURI;
    private final Map<String, String> namespaces;

    public RetainedStaticContext(Configuration config) {
        this(config, null, new HashMap<>());
    }

    public RetainedStaticContext(String staticBaseURI, Map<String, String> namespaces) {
        this(null, staticBaseURI, namespaces);
    }

    private RetainedStaticContext(Configuration config, String staticBaseURI, Map<String, String> namespaces) {
        this.config = config;
        this.staticBaseURI = staticBaseURI;
        this.namespaces = namespaces;
    }

    public Configuration getConfiguration() {
        return config;
    }

    /** The stand-in compiles no code under XPath 1.0 compatibility. */
    public boolean isBackwardsCompatibility() {
        return false;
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
