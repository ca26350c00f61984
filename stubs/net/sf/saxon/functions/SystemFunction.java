/* Stand-in for the host engine's SystemFunction, with only the members this project calls. */
package net.sf.saxon.functions;

public abstract class SystemFunction {

    /** The name of the byte-code compiler for calls to this function, or null if it has none. */
    public String getCompilerName() {
        return null;
    }
}
