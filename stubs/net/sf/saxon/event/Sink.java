/* Stand-in for the host engine's Sink: a Receiver that discards every event. */
package net.sf.saxon.event;

public class Sink implements Receiver {

    private PipelineConfiguration pipe;
    private String systemId;

    public Sink(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }
}
