/* Stand-in for the host engine's SignificantItemDetector: runs an action when the first significant content passes. */
package net.sf.saxon.event;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;

public class SignificantItemDetector extends ProxyReceiver {

    public interface Action {
        void doAction() throws XPathException;
    }

    private final Action action;
    private boolean found;

    public SignificantItemDetector(SequenceReceiver next, Action action) {
        super(next);
        this.action = action;
    }

    /** Zero-length text nodes and strings, and document nodes without children, are not significant. */
    public static boolean isSignificant(Item item) {
        if (item instanceof NodeInfo) {
            NodeInfo node = (NodeInfo) item;
            return node.getNodeKind() == Type.TEXT ? !node.getStringValue().isEmpty()
                    : node.getNodeKind() != Type.DOCUMENT || node.hasChildNodes();
        }
        return !(item instanceof AtomicValue) || item.getStringValueCS().length() > 0;
    }

    private void found() throws XPathException {
        if (!found) {
            found = true;
            action.doAction();
        }
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        found();
        super.startElement(elemName, typeCode, location, properties);
    }

    public void namespace(NamespaceBindingSet namespaces, int properties) throws XPathException {
        found();
        super.namespace(namespaces, properties);
    }

    public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties)
            throws XPathException {
        found();
        super.attribute(name, type, value, location, properties);
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        if (chars.length() > 0) {
            found();
        }
        super.characters(chars, location, properties);
    }

    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        found();
        super.comment(content, location, properties);
    }

    public void processingInstruction(String name, CharSequence data, Location location, int properties)
            throws XPathException {
        found();
        super.processingInstruction(name, data, location, properties);
    }

    public void append(Item item) throws XPathException {
        if (isSignificant(item)) {
            found();
        }
        super.append(item);
    }
}
