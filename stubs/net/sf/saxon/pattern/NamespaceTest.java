/* Stand-in for the host engine's NamespaceTest: the names in one namespace, written Q{uri}*. */
package net.sf.saxon.pattern;

import net.sf.saxon.om.StructuredQName;

public class NamespaceTest implements QNameTest {

    private final String uri;

    public NamespaceTest(String uri) {
        this.uri = uri;
    }

    public boolean matches(StructuredQName name) {
        return uri.equals(name.getURI());
    }
}
