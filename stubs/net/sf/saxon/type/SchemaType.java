/* Stand-in for the host engine's SchemaType, with only the members this project calls. */
package net.sf.saxon.type;

public interface SchemaType {
}
