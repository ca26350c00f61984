/* Stand-in for the host engine's UncheckedXPathException: an XPathException thrown where no checked exception may be. */
package net.sf.saxon.trans;

public class UncheckedXPathException extends RuntimeException {

    public UncheckedXPathException(XPathException cause) {
        super(cause.getMessage(), cause);
    }
}
