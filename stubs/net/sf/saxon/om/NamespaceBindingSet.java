/* Stand-in for the host engine's NamespaceBindingSet, with only the members this project calls. */
package net.sf.saxon.om;

public interface NamespaceBindingSet extends Iterable<NamespaceBinding> {
}
