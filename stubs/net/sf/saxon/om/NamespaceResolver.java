/* Stand-in for the host engine's NamespaceResolver, with only the members this project calls. */
package net.sf.saxon.om;

import java.util.Iterator;

public interface NamespaceResolver {

    /** The URI bound to a prefix, or null; the empty prefix gives the default namespace only if useDefault. */
    String getURIForPrefix(String prefix, boolean useDefault);

    Iterator<String> iteratePrefixes();
}
