/* Stand-in for the host engine's TinyNodeImpl: a node of a TinyTree, identified by its node number. */
package net.sf.saxon.tree.tiny;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AbstractItem;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

public class TinyNodeImpl extends AbstractItem implements NodeInfo {

    /** The letter of each node kind in generated IDs, indexed by kind. */
    public static final char[] NODE_LETTER = {'x', 'e', 'a', 't', 'x', 'x', 'x', 'p', 'c', 'd', 'x', 'x', 'x', 'n'};

    protected final TinyTree tree;
    protected final int nodeNr;

    public TinyNodeImpl(TinyTree tree, int nodeNr) {
        this.tree = tree;
        this.nodeNr = nodeNr;
    }

    public TreeInfo getTreeInfo() {
        return tree;
    }

    public Configuration getConfiguration() {
        return tree.getConfiguration();
    }

    public int getNodeKind() {
        return tree.nodeKind[nodeNr];
    }

    public boolean isSameNodeInfo(NodeInfo other) {
        return other instanceof TinyNodeImpl && ((TinyNodeImpl) other).tree == tree && ((TinyNodeImpl) other).nodeNr == nodeNr;
    }

    public String getSystemId() {
        return tree.getSystemId();
    }

    public int getLineNumber() {
        return tree.location[nodeNr] == null ? -1 : tree.location[nodeNr].getLineNumber();
    }

    public int getColumnNumber() {
        return tree.location[nodeNr] == null ? -1 : tree.location[nodeNr].getColumnNumber();
    }

    public String getBaseURI() {
        return Navigator.getBaseURI(this);
    }

    public int compareOrder(NodeInfo other) {
        if (other instanceof TinyNodeImpl) {
            TinyNodeImpl o = (TinyNodeImpl) other;
            return o.tree == tree ? Integer.compare(nodeNr, o.nodeNr)
                    : Long.compare(tree.getDocumentNumber(), o.tree.getDocumentNumber());
        }
        return -other.compareOrder(this);
    }

    public int getFingerprint() {
        return tree.getFingerprint(nodeNr);
    }

    public boolean hasFingerprint() {
        return true;
    }

    private NodeName name() {
        return tree.name[nodeNr];
    }

    public String getLocalPart() {
        return name() == null ? "" : name().getLocalPart();
    }

    public String getURI() {
        return name() == null ? "" : name().getURI();
    }

    public String getPrefix() {
        return name() == null ? "" : name().getPrefix();
    }

    public String getDisplayName() {
        return getPrefix().isEmpty() ? getLocalPart() : getPrefix() + ':' + getLocalPart();
    }

    public SchemaType getSchemaType() {
        switch (getNodeKind()) {
            case Type.ELEMENT:
            case Type.DOCUMENT:
                return Untyped.getInstance();
            case Type.ATTRIBUTE:
                return BuiltInAtomicType.UNTYPED_ATOMIC;
            default:
                return null;
        }
    }

    public NodeInfo getParent() {
        return tree.parent[nodeNr] < 0 ? null : tree.getNode(tree.parent[nodeNr]);
    }

    public NodeInfo getRoot() {
        return tree.getRootNode();
    }

    public boolean hasChildNodes() {
        return iterateAxis(AxisInfo.CHILD).next() != null;
    }

    public AxisIterator iterateAxis(byte axisNumber) {
        return iterateAxis(axisNumber, AnyNodeTest.getInstance());
    }

    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        if (axisNumber == AxisInfo.NAMESPACE) {
            return getNodeKind() == Type.ELEMENT ? NamespaceNode.makeIterator(this, nodeTest)
                    : new ListIterator.OfNodes(Collections.emptyList());
        }
        List<NodeInfo> nodes = new ArrayList<>();
        int count = tree.numberOfNodes;
        int d = tree.depth[nodeNr];
        boolean attribute = getNodeKind() == Type.ATTRIBUTE;
        int parent = tree.parent[nodeNr];
        switch (axisNumber) {
            case AxisInfo.SELF:
                nodes.add(this);
                break;
            case AxisInfo.ANCESTOR_OR_SELF:
                nodes.add(this);
                // fall through
            case AxisInfo.ANCESTOR:
            case AxisInfo.PARENT:
                for (NodeInfo p = getParent(); p != null; p = p.getParent()) {
                    nodes.add(p);
                    if (axisNumber == AxisInfo.PARENT) {
                        break;
                    }
                }
                break;
            case AxisInfo.FOLLOWING_SIBLING:
            case AxisInfo.PRECEDING_SIBLING:
                if (!attribute && parent >= 0) {
                    for (int i = parent + 1; i < count && tree.depth[i] > d - 1; i++) {
                        if (tree.parent[i] == parent && tree.nodeKind[i] != Type.ATTRIBUTE
                                && (axisNumber == AxisInfo.FOLLOWING_SIBLING ? i > nodeNr : i < nodeNr)) {
                            nodes.add(tree.getNode(i));
                        }
                    }
                }
                break;
            case AxisInfo.FOLLOWING:
                for (int i = nodeNr + 1; i < count; i++) {
                    if (tree.nodeKind[i] != Type.ATTRIBUTE && !isAncestorOf(nodeNr, i)) {
                        nodes.add(tree.getNode(i));
                    }
                }
                break;
            case AxisInfo.PRECEDING:
            case AxisInfo.PRECEDING_OR_ANCESTOR:
                for (int i = 0; i < nodeNr; i++) {
                    if (tree.nodeKind[i] != Type.ATTRIBUTE
                            && (axisNumber == AxisInfo.PRECEDING_OR_ANCESTOR || !isAncestorOf(i, nodeNr))) {
                        nodes.add(tree.getNode(i));
                    }
                }
                break;
            default:
                if (axisNumber == AxisInfo.DESCENDANT_OR_SELF) {
                    nodes.add(this);
                }
                for (int i = nodeNr + 1; i < count && tree.depth[i] > d; i++) {
                    boolean isAttribute = tree.nodeKind[i] == Type.ATTRIBUTE;
                    if (axisNumber == AxisInfo.ATTRIBUTE ? isAttribute && tree.parent[i] == nodeNr
                            : !isAttribute && (axisNumber != AxisInfo.CHILD || tree.parent[i] == nodeNr)) {
                        nodes.add(tree.getNode(i));
                    }
                }
        }
        if (axisNumber == AxisInfo.PRECEDING || axisNumber == AxisInfo.PRECEDING_OR_ANCESTOR
                || axisNumber == AxisInfo.PRECEDING_SIBLING) {
            Collections.reverse(nodes);
        }
        return new Navigator.AxisFilter(new ListIterator.OfNodes(nodes), nodeTest);
    }

    private boolean isAncestorOf(int ancestor, int node) {
        for (int p = tree.parent[node]; p >= 0; p = tree.parent[p]) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }

    public String getAttributeValue(String uri, String local) {
        AxisIterator atts = iterateAxis(AxisInfo.ATTRIBUTE);
        for (NodeInfo att; (att = atts.next()) != null; ) {
            if (att.getLocalPart().equals(local) && att.getURI().equals(uri)) {
                return att.getStringValue();
            }
        }
        return null;
    }

    public void generateId(FastStringBuffer buffer) {
        buffer.append('d').append(Long.toString(tree.getDocumentNumber()))
                .append(NODE_LETTER[getNodeKind()]).append(Integer.toString(nodeNr));
    }

    public void copy(Receiver out, int copyOptions, Location locationId) throws XPathException {
        Navigator.copy(this, out, copyOptions, locationId);
    }

    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        return tree.getNamespaceBindings(nodeNr);
    }

    /**
     * Always false, even for an xml:id attribute, which Saxon's tree reports as an ID.
     */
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
        int kind = getNodeKind();
        if (kind != Type.ELEMENT && kind != Type.DOCUMENT) {
            return tree.content[nodeNr];
        }
        StringBuilder sb = new StringBuilder();
        for (int i = nodeNr + 1; i < tree.numberOfNodes && tree.depth[i] > tree.depth[nodeNr]; i++) {
            if (tree.nodeKind[i] == Type.TEXT) {
                sb.append(tree.content[i]);
            }
        }
        return sb.toString();
    }

    public String getStringValue() {
        return getStringValueCS().toString();
    }

    public AtomicSequence atomize() {
        int kind = getNodeKind();
        return kind == Type.COMMENT || kind == Type.PROCESSING_INSTRUCTION
                ? new StringValue(getStringValueCS()) : new UntypedAtomicValue(getStringValueCS());
    }
}
