/* Stand-in for the host engine's ExpressionVisitor, with only the members this project calls. */
package net.sf.saxon.expr.parser;

import net.sf.saxon.Configuration;

public class ExpressionVisitor {

    private final Configuration config;
    private boolean optimizeForStreaming;

    public ExpressionVisitor(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    /** Asks the optimizer to prefer forms that can be streamed. */
    public void setOptimizeForStreaming(boolean streaming) {
        optimizeForStreaming = streaming;
    }
}
