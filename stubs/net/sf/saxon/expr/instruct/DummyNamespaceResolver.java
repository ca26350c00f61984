/* Stand-in for the host engine's DummyNamespaceResolver: binds only the xml prefix and the empty default namespace. */
package net.sf.saxon.expr.instruct;

import java.util.Arrays;
import java.util.Iterator;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NamespaceResolver;

public final class DummyNamespaceResolver implements NamespaceResolver {

    private static final DummyNamespaceResolver INSTANCE = new DummyNamespaceResolver();

    private DummyNamespaceResolver() {
    }

    public static DummyNamespaceResolver getInstance() {
        return INSTANCE;
    }

    public String getURIForPrefix(String prefix, boolean useDefault) {
        return prefix.isEmpty() ? "" : prefix.equals("xml") ? NamespaceConstant.XML : null;
    }

    public Iterator<String> iteratePrefixes() {
        return Arrays.asList("", "xml").iterator();
    }
}
