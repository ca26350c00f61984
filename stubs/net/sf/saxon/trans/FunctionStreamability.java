/* Stand-in for the host engine's FunctionStreamability: the streamability categories of a function declaration. */
package net.sf.saxon.trans;

public enum FunctionStreamability {

    UNCLASSIFIED, ABSORBING, INSPECTION, FILTER, SHALLOW_DESCENT, DEEP_DESCENT, ASCENT;

    /** Every category other than unclassified declares the function streamable. */
    public boolean isStreaming() {
        return this != UNCLASSIFIED;
    }
}
