/* Stand-in for the host engine's InscopeNamespaceResolver: the namespaces in scope on an element node. */
package net.sf.saxon.om;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.saxon.lib.NamespaceConstant;

public class InscopeNamespaceResolver implements NamespaceResolver {

    private final Map<String, String> bindings = new LinkedHashMap<>();

    public InscopeNamespaceResolver(NodeInfo element) {
        bindings.put("xml", NamespaceConstant.XML);
        for (NodeInfo e = element; e != null; e = e.getParent()) {
            NamespaceBinding[] declared = e.getDeclaredNamespaces(null);
            for (NamespaceBinding ns : declared == null ? NamespaceBinding.EMPTY_ARRAY : declared) {
                bindings.putIfAbsent(ns.getPrefix(), ns.getURI());
            }
        }
    }

    public String getURIForPrefix(String prefix, boolean useDefault) {
        String uri = bindings.get(prefix);
        return prefix.isEmpty() && (!useDefault || uri == null) ? "" : uri;
    }

    public Iterator<String> iteratePrefixes() {
        return bindings.keySet().iterator();
    }
}
