/* Stand-in for the host engine's MapFunctionSet, with only the members this project calls. */
package net.sf.saxon.ma.map;

import net.sf.saxon.functions.SystemFunction;

public class MapFunctionSet {

    /** The function map:entry(). */
    public static class MapEntry extends SystemFunction {
    }
}
