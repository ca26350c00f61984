/* Stand-in for the host engine's Controller, with only the members this project calls. */
package net.sf.saxon;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.instruct.Bindery;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.lib.UnfailingErrorListener;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.OutputURIResolver;
import net.sf.saxon.lib.TraceListener;

public class Controller {

    private final Configuration config;
    private final Bindery bindery = new Bindery();
    private final Executable executable = new Executable();
    private String defaultCollection;
    private UnfailingErrorListener errorListener = new UnfailingErrorListener() {
    };
    private final KeyManager keyManager = new KeyManager();
    private final Map<StructuredQName, Integer> messageCounters = new ConcurrentHashMap<>();
    private Item globalContextItem;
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
        PipelineConfiguration pipe = new PipelineConfiguration(config);
        pipe.setController(this);
        return pipe;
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

    /**
     * The package argument is ignored: this stub returns the same Bindery for every package,
     * unlike Saxon, whose Controller keeps a separate Bindery for each package.
     */
    public Bindery getBindery(PackageData packageData) {
        return bindery;
    }

    public Executable getExecutable() {
        return executable;
    }

    public String getDefaultCollection() {
        return defaultCollection;
    }

    public void setDefaultCollection(String uri) {
        defaultCollection = uri;
    }

    public UnfailingErrorListener getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(UnfailingErrorListener listener) {
        errorListener = listener;
    }

    public Item getGlobalContextItem() {
        return globalContextItem;
    }

    public void setGlobalContextItem(Item item) {
        this.globalContextItem = item;
    }

    public KeyManager getKeyManager() {
        return keyManager;
    }

    /** Counts one xsl:message output with the given error code. */
    public void incrementMessageCounter(StructuredQName errorCode) {
        messageCounters.merge(errorCode, 1, Integer::sum);
    }

    /** The number of xsl:message outputs so far, by error code. */
    public Map<StructuredQName, Integer> getMessageCounters() {
        return messageCounters;
    }
}
