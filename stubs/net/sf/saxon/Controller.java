/* Stand-in for the host engine's Controller, with only the members this project calls. */
package net.sf.saxon;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.instruct.Bindery;

public class Controller {

    private final Configuration config;
    private final Bindery bindery = new Bindery();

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
}
