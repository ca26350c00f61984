/* Stand-in for the host engine's SimpleType, with only the members this project calls. */
package net.sf.saxon.type;

public interface SimpleType extends SchemaType {
}
