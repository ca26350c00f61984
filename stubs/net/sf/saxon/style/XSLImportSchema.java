/* Stand-in for the host engine's XSLImportSchema: an xsl:import-schema declaration. The host's schema
 * processor, which reads the schema, is not part of this stand-in. */
package net.sf.saxon.style;

import net.sf.saxon.trans.XPathException;

public class XSLImportSchema extends StyleElement {

    public void readSchema() throws XPathException {
        throw new XPathException("Cannot read the schema " + getAttributeValue("", "schema-location")
                + ": the host engine's schema processor is not part of this stand-in", "XTSE1650");
    }
}
