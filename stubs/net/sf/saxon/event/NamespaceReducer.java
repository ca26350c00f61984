/* Stand-in for the host engine's NamespaceReducer: adds the declarations that element and attribute names need,
 * and drops those already in scope. */
package net.sf.saxon.event;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class NamespaceReducer extends ProxyReceiver {

    /** The bindings in scope, one map per open element, innermost first. */
    private final Deque<Map<String, String>> scopes = new ArrayDeque<>();

    public NamespaceReducer(Receiver next) {
        super(next);
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        scopes.push(new HashMap<>(scopes.isEmpty() ? Map.of("", "") : scopes.peek()));
        super.startElement(elemName, typeCode, location, properties);
        declare(elemName.getPrefix(), elemName.getURI());
    }

    public void namespace(NamespaceBindingSet namespaceBindings, int properties) throws XPathException {
        for (NamespaceBinding ns : namespaceBindings) {
            declare(ns.getPrefix(), ns.getURI());
        }
    }

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties)
            throws XPathException {
        if (!attName.getPrefix().isEmpty()) {
            // If the element already binds this prefix to another URI, the attribute's prefix is
            // simply declared again with the new URI. Saxon's NamespaceReducer gives the attribute
            // a substitute prefix instead.
            declare(attName.getPrefix(), attName.getURI());
        }
        super.attribute(attName, typeCode, value, location, properties);
    }

    private void declare(String prefix, String uri) throws XPathException {
        if (!prefix.equals("xml") && !uri.equals(scopes.peek().get(prefix))) {
            scopes.peek().put(prefix, uri);
            super.namespace(new NamespaceBinding(prefix, uri), 0);
        }
    }

    public void endElement() throws XPathException {
        scopes.pop();
        super.endElement();
    }
}
