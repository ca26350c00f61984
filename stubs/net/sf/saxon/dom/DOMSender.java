/* Stand-in for the host engine's DOMSender: walks a DOM and sends its content to a Receiver as events. */
package net.sf.saxon.dom;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Untyped;

import org.w3c.dom.Attr;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DOMSender {

    /** Event property of an attribute that is an ID. */
    private static final int IS_ID = 0x800;

    private final Node root;
    private final Receiver receiver;
    private String systemId;
    private Node currentNode;

    public DOMSender(Node startNode, Receiver receiver) {
        this.root = startNode;
        this.receiver = receiver;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /** The DOM node of the event being sent. */
    public Node getCurrentNode() {
        return currentNode;
    }

    public void send() throws XPathException {
        receiver.setSystemId(systemId);
        receiver.open();
        currentNode = root;
        if (root.getNodeType() == Node.DOCUMENT_NODE) {
            receiver.startDocument(0);
            walk(root.getFirstChild());
            currentNode = root;
            receiver.endDocument();
        } else {
            walk(root);
        }
        receiver.close();
    }

    /** Sends a node and its following siblings. */
    private void walk(Node node) throws XPathException {
        for (; node != null; node = node.getNextSibling()) {
            currentNode = node;
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    sendElement(node);
                    break;
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    receiver.characters(node.getNodeValue(), null, 0);
                    break;
                case Node.COMMENT_NODE:
                    receiver.comment(node.getNodeValue(), null, 0);
                    break;
                case Node.PROCESSING_INSTRUCTION_NODE:
                    receiver.processingInstruction(node.getNodeName(), node.getNodeValue(), null, 0);
                    break;
                case Node.ENTITY_REFERENCE_NODE:
                    walk(node.getFirstChild());
                    break;
                case Node.DOCUMENT_TYPE_NODE:
                    NamedNodeMap entities = ((DocumentType) node).getEntities();
                    for (int i = 0; i < entities.getLength(); i++) {
                        Entity e = (Entity) entities.item(i);
                        if (e.getNotationName() != null) {
                            receiver.setUnparsedEntity(e.getNodeName(), e.getSystemId(), e.getPublicId());
                        }
                    }
                    break;
                default:
            }
        }
    }

    private void sendElement(Node element) throws XPathException {
        receiver.startElement(name(element), Untyped.getInstance(), null, 0);
        NamedNodeMap atts = element.getAttributes();
        for (int i = 0; i < atts.getLength(); i++) {
            Node att = atts.item(i);
            String name = att.getNodeName();
            if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                receiver.namespace(new NamespaceBinding(name.equals("xmlns") ? "" : name.substring(6), att.getNodeValue()), 0);
            }
        }
        for (int i = 0; i < atts.getLength(); i++) {
            Node att = atts.item(i);
            String name = att.getNodeName();
            if (!name.equals("xmlns") && !name.startsWith("xmlns:")) {
                receiver.attribute(name(att), BuiltInAtomicType.UNTYPED_ATOMIC, att.getNodeValue(), null,
                        ((Attr) att).isId() ? IS_ID : 0);
            }
        }
        receiver.startContent();
        walk(element.getFirstChild());
        currentNode = element;
        receiver.endElement();
    }

    private static FingerprintedQName name(Node node) {
        String qName = node.getNodeName();
        int colon = qName.indexOf(':');
        // On a DOM built without namespace support the URI is null, so the name gets no namespace
        // even when it has a prefix. Saxon's DOMSender resolves such a prefix through the xmlns
        // attributes in scope.
        String uri = node.getNamespaceURI();
        return new FingerprintedQName(colon < 0 ? "" : qName.substring(0, colon), uri == null ? "" : uri,
                node.getLocalName() == null ? qName.substring(colon + 1) : node.getLocalName());
    }
}
