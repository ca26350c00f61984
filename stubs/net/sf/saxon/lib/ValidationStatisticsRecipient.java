/* Stand-in for the host engine's ValidationStatisticsRecipient, with only the members this project calls. */
package net.sf.saxon.lib;

import java.util.Map;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;

public interface ValidationStatisticsRecipient {

    void notifyValidationStatistics(Map<SchemaComponent, Integer> statistics) throws XPathException;
}
