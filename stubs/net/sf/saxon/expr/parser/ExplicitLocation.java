/* Stand-in for the host engine's ExplicitLocation, with only the members this project calls. */
package net.sf.saxon.expr.parser;

public class ExplicitLocation implements Location {

    /** The location of a construct whose place in the source is not known. */
    public static final ExplicitLocation UNKNOWN_LOCATION = new ExplicitLocation();

    public static boolean isUnknown(Location location) {
        return location == null || location == UNKNOWN_LOCATION;
    }

    public String getSystemId() {
        return null;
    }

    public String getPublicId() {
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
