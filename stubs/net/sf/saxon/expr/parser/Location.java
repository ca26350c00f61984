/* Stand-in for the host engine's Location, with only the members this project calls. */
package net.sf.saxon.expr.parser;

import javax.xml.transform.SourceLocator;

public interface Location extends SourceLocator {

    Location saveLocation();
}
