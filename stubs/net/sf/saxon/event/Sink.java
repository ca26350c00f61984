/* Stand-in for the host engine's Sink: a receiver that discards every event and item. */
package net.sf.saxon.event;

import net.sf.saxon.om.Item;

public class Sink extends SequenceReceiver {

    public Sink(PipelineConfiguration pipe) {
        super(pipe);
    }

    public void append(Item item) {
    }
}
