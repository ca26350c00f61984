/* Stand-in for the host engine's Builder: a Receiver that builds a tree. */
package net.sf.saxon.event;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NodeInfo;

public abstract class Builder implements Receiver {

    protected PipelineConfiguration pipe;
    protected String systemId;

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public Configuration getConfiguration() {
        return pipe.getConfiguration();
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    public abstract NodeInfo getCurrentRoot();
}
