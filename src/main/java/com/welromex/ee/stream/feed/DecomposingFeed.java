/*
 * Items are appended to the receiver as they arrive. For a streamed parent node, its start is
 * written to the same receiver, and that receiver is returned so the node's content is written
 * there directly; its end is written when the node ends. A stack of open nodes pairs each end with
 * its start, so an element ends with endElement and a document with endDocument. The static
 * startNode and endNode are also used by CopyOfFeed to write into a tree builder. open and close
 * write nothing.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import java.util.ArrayDeque;
import java.util.Deque;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;

/**
 * The end of a streaming pipeline: writes the items it receives, and the streamed nodes with
 * their content, to a receiver.
 */
public class DecomposingFeed implements Feed {

    private final SequenceReceiver receiver;
    private final Deque<FleetingParentNode> openNodes = new ArrayDeque<>();

    public DecomposingFeed(SequenceReceiver receiver) {
        this.receiver = receiver;
    }

    public void open(Terminator terminator) {
    }

    public void processItem(Item item) throws XPathException {
        receiver.append(item);
    }

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        startNode(node, receiver);
        openNodes.push(node);
        return receiver;
    }

    public void endSelectedParentNode(Location locationId) throws XPathException {
        endNode(openNodes.pop(), receiver);
    }

    public SequenceReceiver getReceiver() {
        return receiver;
    }

    public void close() {
    }

    /**
     * Write the start of a streamed element, with its namespaces and attributes, or of a
     * streamed document.
     */
    public static void startNode(FleetingParentNode node, Receiver out) throws XPathException {
        if (node.getNodeKind() == Type.DOCUMENT) {
            // A document needs no name, namespaces, attributes or startContent, so the method
            // returns right after the start event.
            out.startDocument(0);
            return;
        }
        out.startElement(NameOfNode.makeName(node), node.getSchemaType(), node, 0);
        // Only the namespaces declared on this node are written; a null array writes none.
        NamespaceBinding[] namespaces = node.getDeclaredNamespaces(null);
        if (namespaces != null) {
            for (NamespaceBinding ns : namespaces) {
                out.namespace(ns, 0);
            }
        }
        AxisIterator atts = node.iterateAxis(AxisInfo.ATTRIBUTE);
        // Each attribute copies itself to the receiver after the namespaces and before
        // startContent, which must come before any child content.
        for (NodeInfo att; (att = atts.next()) != null; ) {
            att.copy(out, 0, node);
        }
        out.startContent();
    }

    public static void endNode(FleetingParentNode node, Receiver out) throws XPathException {
        if (node.getNodeKind() == Type.DOCUMENT) {
            out.endDocument();
        } else {
            out.endElement();
        }
    }
}
