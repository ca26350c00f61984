/* Stand-in for the host engine's ExtensionFunctionCall, with only the members this project calls. */
package net.sf.saxon.lib;

public abstract class ExtensionFunctionCall {

    public abstract Object getStreamingImplementation();
}
