/*
 * A fleeting node delivered as an item is copied at once into a new tiny tree, and the tree's root
 * is passed on. A streamed parent node gets its own TinyBuilder instead. The node's start is
 * written into the builder, and the builder is returned so the stream writes the content there.
 * When the node ends, its end is written and the built root goes to the result. Nodes and builders
 * sit on two stacks that are pushed and popped together, so each nested selected node gets its own
 * copy.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayDeque;
import java.util.Deque;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;

/**
 * Makes grounded copies of streamed nodes, which outlive the stream, and passes them on; other
 * items pass unchanged. A streamed element or document is copied with its content when it ends.
 */
public class CopyOfFeed extends ItemFeed {

    private final Deque<FleetingParentNode> openNodes = new ArrayDeque<>();
    private final Deque<TinyBuilder> builders = new ArrayDeque<>();

    public CopyOfFeed(WatchManager watchManager, Feed result, XPathContext context) {
        super(result, context);
    }

    /**
     * Make a watch that passes copies of the nodes that the pattern selects to a feed.
     */
    public static Watch getWatch(Feed out, Pattern selection, WatchManager watchManager, XPathContext context) {
        return new Trigger(selection, new CopyOfFeed(watchManager, out, context), context);
    }

    @Override
    public void processItem(Item item) throws XPathException {
        if (item instanceof FleetingNode) {
            TinyBuilder builder = new TinyBuilder(getPipelineConfiguration());
            ((FleetingNode) item).copy(builder, 0, (FleetingNode) item);
            // The root of the tree built by the copy replaces the fleeting node before the item is
            // passed on.
            item = builder.getCurrentRoot();
        }
        getResult().processItem(item);
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        TinyBuilder builder = new TinyBuilder(getPipelineConfiguration());
        // The builder is opened here because startNode writes only the node's start event, and the
        // content arrives through the builder later.
        builder.open();
        DecomposingFeed.startNode(node, builder);
        openNodes.push(node);
        builders.push(builder);
        return builder;
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        TinyBuilder builder = builders.pop();
        DecomposingFeed.endNode(openNodes.pop(), builder);
        // The result sees the copy only once the node has ended, after all of its content.
        getResult().processItem(builder.getCurrentRoot());
    }
}
