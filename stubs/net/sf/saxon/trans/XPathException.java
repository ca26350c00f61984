/* Stand-in for the host engine's XPathException, with only the members this project calls. */
package net.sf.saxon.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.StructuredQName;

public class XPathException extends Exception {

    public static final String ERROR_NAMESPACE = "http://www.w3.org/2005/xqt-errors";

    private String errorCode;
    private Location location;

    public XPathException(String message) {
        super(message);
    }

    public XPathException(Throwable cause) {
        super(cause);
    }

    public XPathException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public XPathException(String message, Throwable cause) {
        super(message, cause);
    }

    public XPathException(String message, String errorCode, Location location) {
        this(message, errorCode);
        this.location = location;
    }

    /** The exception itself if it is an XPathException, else one that wraps it. */
    public static XPathException makeXPathException(Exception e) {
        return e instanceof XPathException ? (XPathException) e : new XPathException(e);
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /** The error code, such as err:XPTY0004, or null if none was set. */
    public StructuredQName getErrorCodeQName() {
        return errorCode == null ? null : new StructuredQName("err", ERROR_NAMESPACE, errorCode);
    }

    /**
     * Does nothing here; Saxon records the flag, which isTypeError then reports.
     */
    public void setIsTypeError(boolean typeError) {
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setLocator(Location location) {
        this.location = location;
    }

    public void maybeSetLocation(Location location) {
        if (this.location == null) {
            this.location = location;
        }
    }

    /**
     * Ignores the context; Saxon keeps it with the error.
     */
    public void setXPathContext(XPathContext context) {
    }
}
