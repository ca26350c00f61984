/* Stand-in for the host engine's ProxyReceiver: passes every event on to the next Receiver. */
package net.sf.saxon.event;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class ProxyReceiver extends SequenceReceiver {

    protected Receiver nextReceiver;
    private String systemId;

    public ProxyReceiver(Receiver nextReceiver) {
        super(null);
        this.nextReceiver = nextReceiver;
    }

    public Receiver getUnderlyingReceiver() {
        return nextReceiver;
    }

    public void setUnderlyingReceiver(Receiver receiver) {
        nextReceiver = receiver;
    }

    public Configuration getConfiguration() {
        return getPipelineConfiguration().getConfiguration();
    }

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    /** Passes an item on whole, or as events if the next receiver takes no items. */
    public void append(Item item) throws XPathException {
        // When the next receiver takes no whole items, this stub copies a node on as events and
        // writes any other item's string value as text, unlike Saxon's ProxyReceiver, which passes
        // an item on only to a SequenceReceiver.
        if (nextReceiver instanceof SequenceReceiver) {
            ((SequenceReceiver) nextReceiver).append(item);
        } else if (item instanceof NodeInfo) {
            ((NodeInfo) item).copy(nextReceiver, 0, ExplicitLocation.UNKNOWN_LOCATION);
        } else {
            nextReceiver.characters(item.getStringValueCS(), ExplicitLocation.UNKNOWN_LOCATION, 0);
        }
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        nextReceiver.setPipelineConfiguration(pipe);
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return nextReceiver.getPipelineConfiguration();
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
        nextReceiver.setSystemId(systemId);
    }

    public String getSystemId() {
        return systemId;
    }

    public void open() throws XPathException {
        nextReceiver.open();
    }

    public void startDocument(int properties) throws XPathException {
        nextReceiver.startDocument(properties);
    }

    public void endDocument() throws XPathException {
        nextReceiver.endDocument();
    }

    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        nextReceiver.setUnparsedEntity(name, systemID, publicID);
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        nextReceiver.startElement(elemName, typeCode, location, properties);
    }

    public void namespace(NamespaceBindingSet namespaceBindings, int properties) throws XPathException {
        nextReceiver.namespace(namespaceBindings, properties);
    }

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties)
            throws XPathException {
        nextReceiver.attribute(attName, typeCode, value, location, properties);
    }

    public void startContent() throws XPathException {
        nextReceiver.startContent();
    }

    public void endElement() throws XPathException {
        nextReceiver.endElement();
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        nextReceiver.characters(chars, location, properties);
    }

    public void processingInstruction(String name, CharSequence data, Location location, int properties)
            throws XPathException {
        nextReceiver.processingInstruction(name, data, location, properties);
    }

    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        nextReceiver.comment(content, location, properties);
    }

    public void close() throws XPathException {
        nextReceiver.close();
    }

    public boolean usesTypeAnnotations() {
        return nextReceiver.usesTypeAnnotations();
    }
}
