/* Stand-in for the host engine's StreamWriterToReceiver: a JDK XMLStreamWriter that sends what is written to a
 * Receiver as events. Only the members this project calls are supported; the others throw. */
package net.sf.saxon.event;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Untyped;

public class StreamWriterToReceiver implements XMLStreamWriter {

    private interface Event {
        void send() throws XPathException;
    }

    private final Receiver receiver;
    private String defaultNamespace = "";
    /** An element has been started and its attributes may still follow. */
    private boolean startTagOpen;
    /** The open start tag belongs to an empty element, which ends when the tag does. */
    private boolean empty;

    public StreamWriterToReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    private void send(Event event) throws XMLStreamException {
        try {
            event.send();
        } catch (XPathException e) {
            throw new XMLStreamException(e);
        }
    }

    /** Ends an open start tag, and an empty element with it. */
    private void content() throws XMLStreamException {
        if (startTagOpen) {
            startTagOpen = false;
            send(receiver::startContent);
            if (empty) {
                empty = false;
                send(receiver::endElement);
            }
        }
    }

    public void writeStartDocument() throws XMLStreamException {
        send(() -> {
            receiver.open();
            receiver.startDocument(0);
        });
    }

    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
        content();
        // The StAX contract uses the prefix bound to namespaceURI and throws if none is bound;
        // here the empty prefix is always used and nothing is checked.
        send(() -> receiver.startElement(new FingerprintedQName("", namespaceURI, localName), Untyped.getInstance(),
                ExplicitLocation.UNKNOWN_LOCATION, 0));
        startTagOpen = true;
    }

    public void writeStartElement(String localName) throws XMLStreamException {
        writeStartElement(defaultNamespace, localName);
    }

    public void writeEmptyElement(String localName) throws XMLStreamException {
        writeStartElement(localName);
        empty = true;
    }

    public void writeAttribute(String prefix, String namespaceURI, String localName, String value)
            throws XMLStreamException {
        send(() -> receiver.attribute(new FingerprintedQName(prefix, namespaceURI, localName),
                BuiltInAtomicType.UNTYPED_ATOMIC, value, ExplicitLocation.UNKNOWN_LOCATION, 0));
    }

    public void writeAttribute(String localName, String value) throws XMLStreamException {
        writeAttribute("", "", localName, value);
    }

    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
        send(() -> receiver.namespace(new NamespaceBinding(prefix, namespaceURI), 0));
    }

    public void writeCharacters(String text) throws XMLStreamException {
        content();
        send(() -> receiver.characters(text, ExplicitLocation.UNKNOWN_LOCATION, 0));
    }

    public void writeEndElement() throws XMLStreamException {
        content();
        send(receiver::endElement);
    }

    public void writeEndDocument() throws XMLStreamException {
        // Only an open start tag is finished here, and elements still open get no endElement,
        // whereas the StAX contract for writeEndDocument ends every open element.
        content();
        send(receiver::endDocument);
    }

    public void close() throws XMLStreamException {
        send(receiver::close);
    }

    public void flush() {
    }

    public void setDefaultNamespace(String uri) {
        defaultNamespace = uri;
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not supported by the stand-in's StreamWriterToReceiver");
    }

    public void writeStartElement(String prefix, String localName, String namespaceURI) {
        throw unsupported();
    }

    public void writeEmptyElement(String namespaceURI, String localName) {
        throw unsupported();
    }

    public void writeEmptyElement(String prefix, String localName, String namespaceURI) {
        throw unsupported();
    }

    public void writeAttribute(String namespaceURI, String localName, String value) {
        throw unsupported();
    }

    public void writeDefaultNamespace(String namespaceURI) {
        throw unsupported();
    }

    public void writeComment(String data) {
        throw unsupported();
    }

    public void writeProcessingInstruction(String target) {
        throw unsupported();
    }

    public void writeProcessingInstruction(String target, String data) {
        throw unsupported();
    }

    public void writeCData(String data) {
        throw unsupported();
    }

    public void writeDTD(String dtd) {
        throw unsupported();
    }

    public void writeEntityRef(String name) {
        throw unsupported();
    }

    public void writeStartDocument(String version) {
        throw unsupported();
    }

    public void writeStartDocument(String encoding, String version) {
        throw unsupported();
    }

    public void writeCharacters(char[] text, int start, int len) {
        throw unsupported();
    }

    public String getPrefix(String uri) {
        throw unsupported();
    }

    public void setPrefix(String prefix, String uri) {
        throw unsupported();
    }

    public void setNamespaceContext(NamespaceContext context) {
        throw unsupported();
    }

    public NamespaceContext getNamespaceContext() {
        throw unsupported();
    }

    public Object getProperty(String name) {
        throw unsupported();
    }
}
