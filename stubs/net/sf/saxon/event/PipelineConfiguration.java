/* Stand-in for the host engine's PipelineConfiguration, with only the members this project calls. */
package net.sf.saxon.event;

import net.sf.saxon.Configuration;

public class PipelineConfiguration {

    private final Configuration config;

    public PipelineConfiguration(Configuration config) {
        this.config = config;
    }

    private int hostLanguage;

    /** The language of the code that is running, as a host language code. */
    public void setHostLanguage(int language) {
        hostLanguage = language;
    }

    public Configuration getConfiguration() {
        return config;
    }
}
