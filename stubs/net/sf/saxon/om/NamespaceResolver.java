/* Stand-in for the host engine's NamespaceResolver, with only the members this project calls. */
package net.sf.saxon.om;

public interface NamespaceResolver {
}
