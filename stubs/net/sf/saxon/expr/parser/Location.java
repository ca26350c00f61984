/* Stand-in for the host engine's Location, with only the members this project calls. */
package net.sf.saxon.expr.parser;

import javax.xml.transform.SourceLocator;

public interface Location extends SourceLocator {

    Location saveLocation();

    // A component that records no position of its own, such as a template rule built by hand, is at an unknown place.

    default String getPublicId() {
        return null;
    }

    default String getSystemId() {
        return null;
    }

    default int getLineNumber() {
        return -1;
    }

    default int getColumnNumber() {
        return -1;
    }
}
