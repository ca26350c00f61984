/*
 * A pass-through watch: every call from the watch manager goes unchanged to one feed. The feed
 * therefore gets the selected nodes in document order, and it is opened and closed as the watch
 * is.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * A watch that hands the nodes its pattern selects to a feed. The feed is opened when the watch
 * opens and closed when it closes.
 */
public class Trigger extends PatternWatch {

    private final Feed feed;

    public Trigger(Pattern selection, Feed feed, XPathContext context) {
        setSelection(selection);
        this.feed = feed;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        feed.open(terminator);
    }

    @Override
    public void processItem(Item item) throws XPathException {
        feed.processItem(item);
    }

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // The feed's receiver, if it returns one, is handed back so the watch manager forwards the
        // node's content events to it.
        return feed.startSelectedParentNode(node, locationId);
    }

    public void endSelectedParentNode(Location locationId) throws XPathException {
        feed.endSelectedParentNode(locationId);
    }

    @Override
    public void close() throws XPathException {
        // WatchManager calls this when the watch's anchor ends or the document ends; feeds such as
        // GeneralComparisonFeed emit their final result at that point.
        feed.close();
    }
}
