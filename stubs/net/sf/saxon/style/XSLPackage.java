/* Stand-in for the host engine's XSLPackage: the xsl:package or xsl:stylesheet element of a package. */
package net.sf.saxon.style;

public class XSLPackage extends StyleElement {
}
