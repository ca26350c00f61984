/* Stand-in for the host engine's ReceivingContentHandler: turns the SAX events of a parser into Receiver events. */
package net.sf.saxon.event;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Untyped;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

public class ReceivingContentHandler extends DefaultHandler implements LexicalHandler {

    private final Receiver receiver;
    private final List<NamespaceBinding> pendingNamespaces = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();

    public ReceivingContentHandler(Receiver receiver) {
        this.receiver = receiver;
    }

    private interface Event {
        void send() throws XPathException;
    }

    /** Sends the event, after any text gathered before it. */
    private void send(Event event) throws SAXException {
        try {
            if (text.length() > 0) {
                // Text and every other event go with an unknown location here, because no SAX
                // Locator is kept; Saxon's handler takes locations from the parser's Locator.
                receiver.characters(text.toString(), ExplicitLocation.UNKNOWN_LOCATION, 0);
                text.setLength(0);
            }
            event.send();
        } catch (XPathException e) {
            throw new SAXException(e);
        }
    }

    public void startDocument() throws SAXException {
        send(() -> {
            receiver.open();
            receiver.startDocument(0);
        });
    }

    public void endDocument() throws SAXException {
        send(() -> {
            receiver.endDocument();
            receiver.close();
        });
    }

    public void startPrefixMapping(String prefix, String uri) {
        pendingNamespaces.add(new NamespaceBinding(prefix, uri));
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        send(() -> {
            receiver.startElement(new FingerprintedQName(prefixOf(qName), uri, localName), Untyped.getInstance(),
                    ExplicitLocation.UNKNOWN_LOCATION, 0);
            for (NamespaceBinding ns : pendingNamespaces) {
                receiver.namespace(ns, 0);
            }
            pendingNamespaces.clear();
            for (int i = 0; i < atts.getLength(); i++) {
                if (!atts.getQName(i).startsWith("xmlns")) {
                    receiver.attribute(new FingerprintedQName(prefixOf(atts.getQName(i)), atts.getURI(i), atts.getLocalName(i)),
                            BuiltInAtomicType.UNTYPED_ATOMIC, atts.getValue(i), ExplicitLocation.UNKNOWN_LOCATION, 0);
                }
            }
            receiver.startContent();
        });
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        send(receiver::endElement);
    }

    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        send(() -> receiver.processingInstruction(target, data, ExplicitLocation.UNKNOWN_LOCATION, 0));
    }

    /**
     * Since startDTD and endDTD do nothing here, comments inside a DTD still reach the receiver,
     * whereas Saxon's handler drops them.
     */
    public void comment(char[] ch, int start, int length) throws SAXException {
        send(() -> receiver.comment(new String(ch, start, length), ExplicitLocation.UNKNOWN_LOCATION, 0));
    }

    public void startDTD(String name, String publicId, String systemId) {
    }

    public void endDTD() {
    }

    public void startEntity(String name) {
    }

    public void endEntity(String name) {
    }

    public void startCDATA() {
    }

    public void endCDATA() {
    }

    private static String prefixOf(String qName) {
        int colon = qName.indexOf(':');
        return colon < 0 ? "" : qName.substring(0, colon);
    }
}
