/* Stand-in for the host engine's XPathException, with only the members this project calls. */
package net.sf.saxon.trans;

public class XPathException extends Exception {

    public XPathException(String message) {
        super(message);
    }

    public XPathException(Throwable cause) {
        super(cause);
    }
}
