/* Stand-in for the host engine's Controller, with only the members this project calls. */
package net.sf.saxon;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.instruct.Bindery;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.lib.UnfailingErrorListener;

public class Controller {

    private final Configuration config;
    private final Bindery bindery = new Bindery();
    private final Executable executable = new Executable();
    private String defaultCollection;
    private UnfailingErrorListener errorListener = new UnfailingErrorListener() {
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
}
