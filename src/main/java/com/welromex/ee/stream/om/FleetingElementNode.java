/*
 * Represents a streamed element whose attributes and own namespace declarations are known from its
 * start tag. Attribute lookup scans the attribute collection. The in-scope namespaces are worked
 * out by walking up through parent elements. The namespace axis and namespace node indexes share
 * one prefix order. The other axes come from the parent class.
 */
package com.welromex.ee.stream.om;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;

/**
 * A streamed element, with its attributes and the namespaces it declares, which arrive with its
 * start tag.
 */
public class FleetingElementNode extends FleetingParentNode {

    /**
     * WatchManager passes in an empty collection and fills it from attribute events before the
     * start tag ends.
     */
    private final AttributeCollection attributes;
    /**
     * Only the namespaces declared on this element's own start tag; inherited ones are found by
     * walking up through the parents.
     */
    private final List<NamespaceBinding> namespaces = new ArrayList<>();

    public FleetingElementNode(AttributeCollection attributes) {
        this.attributes = attributes;
        setNodeKind(Type.ELEMENT);
    }

    public void addNamespace(NamespaceBinding binding) {
        namespaces.add(binding);
    }

    /**
     * @return the index of the attribute, or -1 if the element has no such attribute
     */
    public int getAttributeIndex(String uri, String local) {
        // Linear scan that returns the first attribute whose URI and local name both match.
        for (int i = 0; i < attributes.getLength(); i++) {
            if (attributes.getNodeName(i).getURI().equals(uri) && attributes.getNodeName(i).getLocalPart().equals(local)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getAttributeValue(String uri, String local) {
        int i = getAttributeIndex(uri, local);
        return i < 0 ? null : attributes.getValue(i).toString();
    }

    @Override
    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        // Ignores the buffer argument and always returns a new array, which is empty when nothing
        // was declared here.
        return namespaces.toArray(new NamespaceBinding[0]);
    }

    /**
     * The namespaces in scope: those declared here and on the ancestors, the innermost
     * declaration of a prefix winning, and the xml namespace.
     */
    private List<String> inScopePrefixes(Map<String, String> uris) {
        // Walks outward from this element, so putIfAbsent keeps the innermost binding of each
        // prefix; the walk stops at the first parent that is not an element, such as the document.
        for (NodeInfo e = this; e instanceof FleetingElementNode; e = e.getParent()) {
            for (NamespaceBinding ns : ((FleetingElementNode) e).namespaces) {
                uris.putIfAbsent(ns.getPrefix(), ns.getURI());
            }
        }
        // Added last, so xml comes after every declared prefix unless a declaration already bound
        // it.
        uris.putIfAbsent("xml", NamespaceConstant.XML);
        // Example: an inner xmlns:a="" under an outer xmlns:a="u" maps a to the empty URI first,
        // the outer binding is then skipped, and this line drops a, so the undeclaration hides the
        // prefix.
        uris.values().removeIf(String::isEmpty);
        // Fills uris as a side effect and returns the prefixes in insertion order, innermost
        // declarations first.
        return new ArrayList<>(uris.keySet());
    }

    public int getNamespaceNodeIndex(String prefix) {
        // Uses the same order as the namespace axis, and returns -1 when the prefix is not in
        // scope.
        return inScopePrefixes(new LinkedHashMap<>()).indexOf(prefix);
    }

    @Override
    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        if (axisNumber == AxisInfo.ATTRIBUTE) {
            return new AttributeIterator(this, attributes, nodeTest);
        } else if (axisNumber == AxisInfo.NAMESPACE) {
            // Builds new namespace nodes on each call, parented to this element, named by prefix
            // and holding the URI as string value; the node test then filters them.
            Map<String, String> uris = new LinkedHashMap<>();
            List<NodeInfo> nodes = new ArrayList<>();
            for (String prefix : inScopePrefixes(uris)) {
                FleetingNode ns = new FleetingNode();
                ns.setParent(this);
                ns.setNodeKind(Type.NAMESPACE);
                ns.setNodeName(new FingerprintedQName("", "", prefix));
                ns.setStringValue(uris.get(prefix));
                nodes.add(ns);
            }
            return new Navigator.AxisFilter(new ListIterator.OfNodes(nodes), nodeTest);
        }
        return super.iterateAxis(axisNumber, nodeTest);
    }
}
