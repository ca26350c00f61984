/* Stand-in for the host engine's TypeHierarchy: a type only here. */
package net.sf.saxon.type;

public class TypeHierarchy {
}
