/* Stand-in for the host engine's ExplicitLocation, with only the members this project calls. */
package net.sf.saxon.expr.parser;

public final class ExplicitLocation implements Location {

    /** The location of code whose place in a source is not known. */
    public static final ExplicitLocation UNKNOWN_LOCATION = new ExplicitLocation();

    private ExplicitLocation() {
    }

    public String getPublicId() {
        return null;
    }

    public String getSystemId() {
        return null;
    }

    public int getLineNumber() {
        return -1;
    }

    public int getColumnNumber() {
        return -1;
    }

    public Location saveLocation() {
        return this;
    }
}
