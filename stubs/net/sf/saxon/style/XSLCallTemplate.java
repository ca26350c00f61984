/* Stand-in for the host engine's XSLCallTemplate: an xsl:call-template element, with only the members this project calls. */
package net.sf.saxon.style;

public class XSLCallTemplate extends StyleElement {
}
