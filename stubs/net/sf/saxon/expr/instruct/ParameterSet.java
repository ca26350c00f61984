/* Stand-in for the host engine's ParameterSet: parameter values by name. */
package net.sf.saxon.expr.instruct;

import java.util.HashMap;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;

/**
 * This is a plain map here; Saxon's ParameterSet is not a Map.
 */
public class ParameterSet extends HashMap<StructuredQName, Sequence> {
}
