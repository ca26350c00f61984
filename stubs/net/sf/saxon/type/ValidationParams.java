/* Stand-in for the host engine's ValidationParams: the parameters of a validation, by name. */
package net.sf.saxon.type;

import java.util.HashMap;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;

public class ValidationParams extends HashMap<StructuredQName, Sequence> {
}
