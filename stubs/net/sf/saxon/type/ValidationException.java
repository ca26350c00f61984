/* Stand-in for the host engine's ValidationException: a failure of schema validation. */
package net.sf.saxon.type;

import net.sf.saxon.trans.XPathException;

public class ValidationException extends XPathException {

    public ValidationException(String message) {
        super(message);
    }
}
