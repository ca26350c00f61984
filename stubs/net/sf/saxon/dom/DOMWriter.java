/* Stand-in for the host engine's DOMWriter: a Builder that writes the events it receives to a new DOM document. */
package net.sf.saxon.dom;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.saxon.event.Builder;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class DOMWriter extends Builder {

    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    private Document document;
    private Node current;

    public void open() throws XPathException {
        // The writer always builds into a new document of its own. Saxon's DOMWriter can also be
        // given an existing DOM node to add the events to.
        if (document == null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                document = factory.newDocumentBuilder().newDocument();
            } catch (ParserConfigurationException e) {
                throw new XPathException(e);
            }
            current = document;
        }
    }

    public void startDocument(int properties) throws XPathException {
        open();
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        open();
        current = current.appendChild(document.createElementNS(emptyToNull(elemName.getURI()), qName(elemName)));
    }

    public void namespace(NamespaceBindingSet namespaceBindings, int properties) {
        for (NamespaceBinding ns : namespaceBindings) {
            ((Element) current).setAttributeNS(XMLNS, ns.getPrefix().isEmpty() ? "xmlns" : "xmlns:" + ns.getPrefix(), ns.getURI());
        }
    }

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) {
        ((Element) current).setAttributeNS(emptyToNull(attName.getURI()), qName(attName), value.toString());
    }

    public void endElement() {
        current = current.getParentNode();
    }

    public void characters(CharSequence chars, Location location, int properties) {
        if (current != document) {
            current.appendChild(document.createTextNode(chars.toString()));
        }
    }

    public void processingInstruction(String name, CharSequence data, Location location, int properties) {
        current.appendChild(document.createProcessingInstruction(name, data.toString()));
    }

    public void comment(CharSequence content, Location location, int properties) {
        current.appendChild(document.createComment(content.toString()));
    }

    public Document getDOMDocumentNode() {
        return document;
    }

    private static String qName(NodeName name) {
        return name.getPrefix().isEmpty() ? name.getLocalPart() : name.getPrefix() + ':' + name.getLocalPart();
    }

    private static String emptyToNull(String uri) {
        return uri.isEmpty() ? null : uri;
    }
}
