/* Stand-in for the host engine's QNameTest: a test of names, such as those of components in xsl:expose. */
package net.sf.saxon.pattern;

import net.sf.saxon.om.StructuredQName;

public interface QNameTest {

    boolean matches(StructuredQName name);
}
