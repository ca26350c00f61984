/* Stand-in for the host engine's SequenceWriter: a receiver that hands on the whole items appended to it. */
package net.sf.saxon.event;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Events fall to the do-nothing defaults of Receiver here, whereas Saxon's writer builds a node
 * from them and writes that.
 */
public abstract class SequenceWriter extends SequenceReceiver {

    public SequenceWriter(PipelineConfiguration pipe) {
        super(pipe);
    }

    public abstract void write(Item item) throws XPathException;

    public void append(Item item) throws XPathException {
        write(item);
    }
}
