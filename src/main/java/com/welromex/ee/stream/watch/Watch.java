/*
 * The contract between WatchManager and the listeners it drives. A watch is opened when it is
 * registered and then handed the nodes its selection matches. Streamed elements and documents come
 * as start and end calls, and leaves come as items. It is closed when its anchor node ends or when
 * the document ends.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Something that listens to a streamed document for the nodes its selection matches, relative to
 * its anchor node. A watch manager hands it those nodes: streamed elements and documents as start
 * and end events, other nodes as items.
 */
public interface Watch {

    /**
     * Called by the watch manager while it registers the watch, before any node is handed over.
     */
    void open(Terminator terminator) throws XPathException;

    void processItem(Item item) throws XPathException;

    /**
     * A non-null receiver gets every event nested inside the node until the matching end;
     * WatchManager passes the node itself as the location.
     */
    Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException;

    /**
     * Called after all of the node's content events have been forwarded, and before its own end
     * event goes to outer receivers.
     */
    void endSelectedParentNode(Location locationId) throws XPathException;

    /**
     * Called once, when the anchor node ends for a temporary watch, or otherwise at the end of the
     * document.
     */
    void close() throws XPathException;

    SequenceReceiver getReceiver();

    /**
     * WatchManager sets this only when the watch has no configuration yet.
     */
    void setPipelineConfiguration(PipelineConfiguration pipe);

    PipelineConfiguration getPipelineConfiguration();

    void setNamespaceResolver(NamespaceResolver resolver);

    NamespaceResolver getNamespaceResolver();

    Pattern getSelection();

    /**
     * Set the node that the selection is matched relative to; null means the document node.
     */
    void setAnchorNode(FleetingNode anchor);

    FleetingNode getAnchorNode();
}
