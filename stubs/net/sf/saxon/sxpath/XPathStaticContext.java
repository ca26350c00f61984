/* Stand-in for the host engine's XPathStaticContext: the static context of an XPath expression, given by hand. */
package net.sf.saxon.sxpath;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NamespaceResolver;

/**
 * A class whose four values are fixed at construction, where Saxon's XPathStaticContext is an
 * interface.
 */
public class XPathStaticContext {

    private final Configuration config;
    private final NamespaceResolver namespaceResolver;
    private final String defaultElementNamespace;
    private final String staticBaseURI;

    public XPathStaticContext(Configuration config, NamespaceResolver namespaceResolver,
                              String defaultElementNamespace, String staticBaseURI) {
        this.config = config;
        this.namespaceResolver = namespaceResolver;
        this.defaultElementNamespace = defaultElementNamespace;
        this.staticBaseURI = staticBaseURI;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    public String getDefaultElementNamespace() {
        return defaultElementNamespace;
    }

    public String getStaticBaseURI() {
        return staticBaseURI;
    }
}
