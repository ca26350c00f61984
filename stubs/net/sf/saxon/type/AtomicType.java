/* Stand-in for the host engine's AtomicType, with only the members this project calls. */
package net.sf.saxon.type;

public interface AtomicType extends SimpleType, ItemType {
}
