/* Stand-in for the host engine's SequenceReceiver: a Receiver that also accepts whole items. */
package net.sf.saxon.event;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public abstract class SequenceReceiver implements Receiver {

    private PipelineConfiguration pipe;
    private String systemId;

    public SequenceReceiver(PipelineConfiguration pipe) {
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

    public abstract void append(Item item) throws XPathException;
}
