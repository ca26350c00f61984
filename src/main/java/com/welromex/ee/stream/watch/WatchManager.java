/*
 * Turns the parse events of a document into fleeting nodes and hands them to the registered
 * watches. The document and elements are kept on a stack of open nodes. A start tag is held back
 * until its attributes and namespaces have arrived, and only then is its element pushed and
 * matched. Leaves are matched as items. Receivers returned by watches get every later event nested
 * inside their node. When a node ends, its watches are told, and the watches anchored at it are
 * closed.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingDocumentNode;
import com.welromex.ee.stream.om.FleetingElementNode;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

/**
 * Takes the parse events of a document, builds a fleeting node for each node, and hands each node
 * to the registered watches whose selection matches it. A watch given a streamed element or
 * document may return a receiver, which then gets the events of the node's content.
 */
public class WatchManager implements Receiver {

    private PipelineConfiguration pipe;
    private String systemId;
    private final XPathContext context;
    /**
     * Registered watches in registration order; the loops that hand out nodes run over a copy, so
     * a watch added during such a loop does not break it.
     */
    private final List<Watch> watches = new ArrayList<>();
    /**
     * One terminator for the whole document, shared by every watch opened here.
     */
    private final Terminator terminator = new Terminator();
    /**
     * The top is the innermost open element or the document, which becomes the parent of new
     * nodes.
     */
    private final Deque<OpenNode> openNodes = new ArrayDeque<>();
    /**
     * Set by startDocument; a watch with a null anchor is matched relative to it.
     */
    private FleetingDocumentNode document;
    /**
     * An element whose start event has been read but whose tag has not ended; it is not pushed yet
     * because its attributes and namespaces are still arriving.
     */
    private FleetingElementNode startTag;
    /**
     * The same collection that the pending element holds, so attribute events fill that element's
     * attributes.
     */
    private AttributeCollection startTagAttributes;

    /**
     * A node whose end has not been read, with the watches told of its start and the receivers
     * of its content.
     */
    private static class OpenNode {
        final FleetingParentNode node;
        /**
         * Watches told of this node's start; each is told of its end.
         */
        final List<Watch> watches = new ArrayList<>();
        /**
         * Receivers returned by those watches; each gets every event nested inside this node.
         */
        final List<Receiver> receivers = new ArrayList<>();

        OpenNode(FleetingParentNode node) {
            this.node = node;
        }
    }

    /**
     * One parse event, replayed to each content receiver.
     */
    private interface Event {
        void send(Receiver receiver) throws XPathException;
    }

    public WatchManager(PipelineConfiguration pipe, XPathContext context) {
        this.pipe = pipe;
        this.context = context;
    }

    public XPathContext getXPathContext() {
        return context;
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

    /**
     * Register a watch and open it. A temporary watch is anchored at the node now starting, if it
     * has no anchor yet, and is closed when its anchor ends; the others are closed at the end of
     * the document. A watch whose selection matches the node now starting is told of it.
     */
    public void addWatch(Watch watch, boolean temporary) throws XPathException {
        // The node now starting, or null before the document starts.
        OpenNode current = openNodes.peek();
        // Example: a temporary watch added while element e is open is anchored at e, so endNode
        // closes it when e ends.
        if (temporary && watch.getAnchorNode() == null && current != null) {
            watch.setAnchorNode(current.node);
        }
        if (watch.getPipelineConfiguration() == null) {
            watch.setPipelineConfiguration(pipe);
        }
        watches.add(watch);
        // The watch is opened before it can match, so it is ready for the node now starting.
        watch.open(terminator);
        // Catches up on the node already started, which startNode checked before this watch was
        // registered.
        if (current != null && matches(watch, current.node)) {
            start(watch, current);
        }
    }

    private boolean matches(Watch watch, FleetingNode node) throws XPathException {
        FleetingNode anchor = watch.getAnchorNode();
        return watch.getSelection().matchesBeneathAnchor(node, anchor == null ? document : anchor, context);
    }

    private void start(Watch watch, OpenNode open) throws XPathException {
        // The node also serves as its own location.
        Receiver receiver = watch.startSelectedParentNode(open.node, open.node);
        open.watches.add(watch);
        if (receiver != null) {
            // A null receiver means the watch wants no content events for this node.
            open.receivers.add(receiver);
        }
    }

    /**
     * Send a content event to the receivers of every open node.
     */
    private void forward(Event event) throws XPathException {
        // Every open node's receivers get the event, so a receiver for an outer node also sees the
        // events of all its descendants.
        for (OpenNode open : openNodes) {
            for (Receiver receiver : open.receivers) {
                event.send(receiver);
            }
        }
    }

    private void startNode(FleetingParentNode node) throws XPathException {
        OpenNode open = new OpenNode(node);
        // Pushed before matching, so a temporary watch added while this node is handed out is
        // anchored at it.
        openNodes.push(open);
        for (Watch watch : new ArrayList<>(watches)) {
            if (matches(watch, node)) {
                start(watch, open);
            }
        }
    }

    private void endNode(Event event) throws XPathException {
        // Popped first, so the end event below reaches only ancestors' receivers; a node's own
        // receivers never get its end, just as they never got its start.
        OpenNode open = openNodes.pop();
        // Watches hear of the end before the end event is forwarded outward.
        for (Watch watch : open.watches) {
            watch.endSelectedParentNode(open.node);
        }
        forward(event);
        // Collected first and removed before any close runs, so the scan of watches is finished
        // when closing begins.
        List<Watch> ended = new ArrayList<>();
        for (Watch watch : watches) {
            // Identity comparison: only watches anchored at exactly this node end here.
            if (watch.getAnchorNode() == open.node) {
                ended.add(watch);
            }
        }
        watches.removeAll(ended);
        for (Watch watch : ended) {
            watch.close();
        }
    }

    /**
     * The start tag of an element ends at its first content event.
     */
    private void flushStartTag() throws XPathException {
        if (startTag != null) {
            FleetingElementNode element = startTag;
            // Cleared first, so later calls find no pending tag and push nothing.
            startTag = null;
            startNode(element);
        }
    }

    private void leaf(int kind, NodeName name, CharSequence value) throws XPathException {
        // Any pending start tag is pushed first, so the parent of this leaf is on top of the
        // stack.
        flushStartTag();
        FleetingNode node = new FleetingNode();
        node.setParent(openNodes.peek().node);
        node.setNodeKind(kind);
        node.setNodeName(name);
        // Leaf nodes are always annotated as untyped atomic.
        node.setTypeAnnotation(BuiltInAtomicType.UNTYPED_ATOMIC);
        node.setStringValue(value.toString());
        // Leaves are handed over as items, never as start and end pairs.
        for (Watch watch : new ArrayList<>(watches)) {
            if (matches(watch, node)) {
                watch.processItem(node);
            }
        }
    }

    public void startDocument(int properties) throws XPathException {
        Configuration config = pipe.getConfiguration();
        // Each streamed document gets a new document number from the configuration's allocator.
        document = new FleetingDocumentNode(config.getDocumentNumberAllocator().allocateDocumentNumber());
        document.setConfiguration(config);
        if (systemId != null) {
            document.setSystemId(systemId);
        }
        // The document becomes the bottom of the stack and the default anchor for matching.
        startNode(document);
    }

    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        document.setUnparsedEntity(name, systemID, publicID);
    }

    public void startElement(NodeName name, SchemaType type, Location location, int properties) throws XPathException {
        // A start tag that is still pending belongs to this element's parent, so it must be pushed
        // first.
        flushStartTag();
        // Forwarded before the new element is pushed, so only its ancestors' receivers see this
        // start event.
        forward(r -> r.startElement(name, type, location, properties));
        startTagAttributes = new AttributeCollection(pipe.getConfiguration());
        startTag = new FleetingElementNode(startTagAttributes);
        // The parent is the innermost open node, known now because the previous pending tag has
        // just been pushed.
        startTag.setParent(openNodes.peek().node);
        startTag.setNodeName(name);
        startTag.setTypeAnnotation(type);
    }

    public void namespace(NamespaceBindingSet namespaces, int properties) throws XPathException {
        forward(r -> r.namespace(namespaces, properties));
        for (NamespaceBinding ns : namespaces) {
            // Recorded on the pending element so its namespace axis and in-scope prefixes include
            // them.
            startTag.addNamespace(ns);
        }
    }

    public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties)
            throws XPathException {
        forward(r -> r.attribute(name, type, value, location, properties));
        startTagAttributes.add(name, type, value);
    }

    public void startContent() throws XPathException {
        forward(Receiver::startContent);
        // Only now, with all attributes and namespaces read, is the element pushed and offered to
        // the watches.
        flushStartTag();
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        // Sent first to the receivers of the open nodes; leaf then offers the text node to the
        // watches.
        forward(r -> r.characters(chars, location, properties));
        leaf(Type.TEXT, null, chars);
    }

    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        forward(r -> r.comment(content, location, properties));
        leaf(Type.COMMENT, null, content);
    }

    public void processingInstruction(String target, CharSequence data, Location location, int properties)
            throws XPathException {
        forward(r -> r.processingInstruction(target, data, location, properties));
        leaf(Type.PROCESSING_INSTRUCTION, new FingerprintedQName("", "", target), data);
    }

    public void endElement() throws XPathException {
        // Pushes an element whose content never started, so the pop in endNode removes this
        // element and not its parent.
        flushStartTag();
        endNode(Receiver::endElement);
    }

    public void endDocument() throws XPathException {
        endNode(Receiver::endDocument);
        // Watches still registered are closed only after the document node's end has been handled.
        for (Watch watch : watches) {
            watch.close();
        }
        watches.clear();
    }
}
