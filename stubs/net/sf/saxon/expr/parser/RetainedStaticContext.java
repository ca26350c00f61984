/* Stand-in for the host engine's RetainedStaticContext: the parts of the static context kept at run time. */
package net.sf.saxon.expr.parser;

import net.sf.saxon.Configuration;

public class RetainedStaticContext {

    private final Configuration config;

    public RetainedStaticContext(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    /** The stand-in compiles no code under XPath 1.0 compatibility. */
    public boolean isBackwardsCompatibility() {
        return false;
    }
}
