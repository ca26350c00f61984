/* Stand-in for the host engine's Controller, with only the members this project calls. */
package net.sf.saxon;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.instruct.Bindery;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.OutputURIResolver;
import net.sf.saxon.lib.TraceListener;

public class Controller {

    private final Configuration config;
    private final Bindery bindery = new Bindery();
    private OutputURIResolver outputURIResolver;
    private Logger traceFunctionDestination = new Logger() {
        public void info(String message) {
            System.err.println(message);
        }
    };

    public Controller(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public PipelineConfiguration makePipelineConfiguration() {
        return new PipelineConfiguration(config);
    }

    /** The stand-in runs no trace listener. */
    public boolean isTracing() {
        return false;
    }

    public TraceListener getTraceListener() {
        return null;
    }

    public Logger getTraceFunctionDestination() {
        return traceFunctionDestination;
    }

    public void setTraceFunctionDestination(Logger destination) {
        traceFunctionDestination = destination;
    }

    public OutputURIResolver getOutputURIResolver() {
        return outputURIResolver;
    }

    public void setOutputURIResolver(OutputURIResolver resolver) {
        outputURIResolver = resolver;
    }

    public Bindery getBindery(PackageData packageData) {
        return bindery;
    }
}
