/* Stand-in for the host engine's SequenceOutputter: collects the items appended to it. */
package net.sf.saxon.event;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.SequenceExtent;

public class SequenceOutputter extends SequenceReceiver {

    private final List<Item> items = new ArrayList<>();

    public SequenceOutputter(PipelineConfiguration pipe) {
        super(pipe);
    }

    public synchronized void append(Item item) {
        items.add(item);
    }

    public synchronized List<Item> getList() {
        return items;
    }

    public synchronized GroundedValue getSequence() {
        return new SequenceExtent(new ArrayList<>(items));
    }
}
