/* Stand-in for the host engine's NamespaceBinding, with only the members this project calls. */
package net.sf.saxon.om;

import java.util.Collections;
import java.util.Iterator;

import net.sf.saxon.lib.NamespaceConstant;

/**
 * Unlike Saxon's, this stub has no equals, so a binding equals only itself.
 */
public final class NamespaceBinding implements NamespaceBindingSet {

    public static final NamespaceBinding XML = new NamespaceBinding("xml", NamespaceConstant.XML);
    public static final NamespaceBinding[] EMPTY_ARRAY = new NamespaceBinding[0];

    private final String prefix;
    private final String uri;

    public NamespaceBinding(String prefix, String uri) {
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getURI() {
        return uri;
    }

    public Iterator<NamespaceBinding> iterator() {
        return Collections.singletonList(this).iterator();
    }
}
