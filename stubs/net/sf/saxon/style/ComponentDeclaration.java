/* Stand-in for the host engine's ComponentDeclaration, with only the members this project calls. */
package net.sf.saxon.style;

public class ComponentDeclaration {
}
