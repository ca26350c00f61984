/* Stand-in for the host engine's NamespaceNode: a namespace node of an element, with only the members this project calls. */
package net.sf.saxon.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AbstractItem;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.PrependAxisIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

public class NamespaceNode extends AbstractItem implements NodeInfo {

    private final NodeInfo element;
    private final NamespaceBinding binding;
    private final int position;

    public NamespaceNode(NodeInfo element, NamespaceBinding binding, int position) {
        this.element = element;
        this.binding = binding;
        this.position = position;
    }

    /** The in-scope namespaces of an element that match a test: the innermost binding of each prefix, and xml. */
    public static AxisIterator makeIterator(NodeInfo element, NodeTest test) {
        Map<String, String> inScope = new LinkedHashMap<>();
        inScope.put("xml", NamespaceBinding.XML.getURI());
        for (NodeInfo e = element; e != null && e.getNodeKind() == Type.ELEMENT; e = e.getParent()) {
            NamespaceBinding[] declared = e.getDeclaredNamespaces(null);
            if (declared != null) {
                for (NamespaceBinding ns : declared) {
                    inScope.putIfAbsent(ns.getPrefix(), ns.getURI());
                }
            }
        }
        List<NodeInfo> nodes = new ArrayList<>();
        for (Map.Entry<String, String> ns : inScope.entrySet()) {
            NamespaceNode node = new NamespaceNode(element, new NamespaceBinding(ns.getKey(), ns.getValue()), nodes.size());
            if (!ns.getValue().isEmpty() && test.matchesNode(node)) {
                nodes.add(node);
            }
        }
        return new ListIterator.OfNodes(nodes);
    }

    public TreeInfo getTreeInfo() {
        return element.getTreeInfo();
    }

    public Configuration getConfiguration() {
        return element.getConfiguration();
    }

    public int getNodeKind() {
        return Type.NAMESPACE;
    }

    public boolean isSameNodeInfo(NodeInfo other) {
        return other instanceof NamespaceNode && element.isSameNodeInfo(((NamespaceNode) other).element)
                && binding.getPrefix().equals(((NamespaceNode) other).binding.getPrefix());
    }

    public String getSystemId() {
        return element.getSystemId();
    }

    public String getBaseURI() {
        return null;
    }

    /** Namespace nodes follow their element and precede its attributes and children. */
    public int compareOrder(NodeInfo other) {
        if (other instanceof NamespaceNode && element.isSameNodeInfo(other.getParent())) {
            return Integer.compare(position, ((NamespaceNode) other).position);
        }
        return element.isSameNodeInfo(other) ? +1 : element.compareOrder(other);
    }

    public int getFingerprint() {
        return -1;
    }

    public boolean hasFingerprint() {
        return false;
    }

    public String getLocalPart() {
        return binding.getPrefix();
    }

    public String getURI() {
        return "";
    }

    public String getDisplayName() {
        return binding.getPrefix();
    }

    public String getPrefix() {
        return "";
    }

    public SchemaType getSchemaType() {
        // Null here; Saxon gives a namespace node the type xs:string.
        return null;
    }

    public NodeInfo getParent() {
        return element;
    }

    public NodeInfo getRoot() {
        return element.getRoot();
    }

    public boolean hasChildNodes() {
        return false;
    }

    public AxisIterator iterateAxis(byte axisNumber) {
        return iterateAxis(axisNumber, AnyNodeTest.getInstance());
    }

    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        switch (axisNumber) {
            case AxisInfo.ANCESTOR:
                return element.iterateAxis(AxisInfo.ANCESTOR_OR_SELF, nodeTest);
            case AxisInfo.ANCESTOR_OR_SELF:
                AxisIterator ancestors = element.iterateAxis(AxisInfo.ANCESTOR_OR_SELF, nodeTest);
                return nodeTest.matchesNode(this) ? new PrependAxisIterator(this, ancestors) : ancestors;
            case AxisInfo.FOLLOWING:
                return new Navigator.AxisFilter(new Navigator.FollowingEnumeration(this), nodeTest);
            case AxisInfo.PRECEDING:
                return new Navigator.AxisFilter(new Navigator.PrecedingEnumeration(this, false), nodeTest);
            case AxisInfo.PRECEDING_OR_ANCESTOR:
                return new Navigator.AxisFilter(new Navigator.PrecedingEnumeration(this, true), nodeTest);
            case AxisInfo.PARENT:
                return Navigator.filteredSingleton(element, nodeTest);
            case AxisInfo.SELF:
                return Navigator.filteredSingleton(this, nodeTest);
            default:
                return EmptyIterator.OfNodes.THE_INSTANCE;
        }
    }

    public String getAttributeValue(String uri, String local) {
        return null;
    }

    public void generateId(FastStringBuffer buffer) {
        element.generateId(buffer);
        buffer.append('n').append(Integer.toString(position));
    }

    public void copy(Receiver out, int copyOptions, Location locationId) throws XPathException {
        Navigator.copy(this, out, copyOptions, locationId);
    }

    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        return null;
    }

    public boolean isId() {
        return false;
    }

    public boolean isIdref() {
        return false;
    }

    public boolean isNilled() {
        return false;
    }

    public CharSequence getStringValueCS() {
        return binding.getURI();
    }

    public String getStringValue() {
        return binding.getURI();
    }

    public AtomicSequence atomize() {
        return new StringValue(binding.getURI());
    }
}
