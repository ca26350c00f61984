/* Stand-in for the host engine's SchemaException: an error in a schema. */
package net.sf.saxon.type;

import net.sf.saxon.trans.XPathException;

public class SchemaException extends XPathException {

    public SchemaException(String message) {
        super(message);
    }
}
