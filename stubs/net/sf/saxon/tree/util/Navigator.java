/* Stand-in for the host engine's Navigator: generic node helpers, with only the members this project calls. */
package net.sf.saxon.tree.util;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.CopyInformee;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AbsolutePath;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.SingleNodeIterator;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

public final class Navigator {

    private Navigator() {
    }

    /** The base URI: the nearest xml:base, resolved against the base of the parent, else the system ID. */
    public static String getBaseURI(NodeInfo node) {
        NodeInfo parent = node.getParent();
        String parentBase = parent == null ? node.getSystemId() : getBaseURI(parent);
        String base = node.getNodeKind() == Type.ELEMENT ? node.getAttributeValue(NamespaceConstant.XML, "base") : null;
        if (base == null) {
            return parentBase;
        }
        return parentBase == null ? base : URI.create(parentBase).resolve(base).toString();
    }

    public static boolean isAncestorOrSelf(NodeInfo ancestor, NodeInfo node) {
        for (NodeInfo n = node; n != null; n = n.getParent()) {
            if (n.isSameNodeInfo(ancestor)) {
                return true;
            }
        }
        return false;
    }

    /** A path to the node from its root, for messages. */
    public static String getPath(NodeInfo node) {
        // Steps carry no positions, so siblings of the same name give the same path; Saxon's
        // getPath adds a position to each element step, as in "/a[1]/b[2]".
        NodeInfo parent = node.getParent();
        String step;
        switch (node.getNodeKind()) {
            case Type.DOCUMENT:
                return "/";
            case Type.ELEMENT:
                step = node.getDisplayName();
                break;
            case Type.ATTRIBUTE:
                step = "@" + node.getDisplayName();
                break;
            default:
                step = node.getNodeKind() == Type.TEXT ? "text()" : node.getNodeKind() == Type.COMMENT ? "comment()" : "node()";
        }
        return parent == null ? step : getPath(parent).replaceFirst("/$", "") + "/" + step;
    }

    public static AbsolutePath getAbsolutePath(NodeInfo node) {
        return new AbsolutePath(getPath(node));
    }

    public static AxisIterator filteredSingleton(NodeInfo node, NodeTest nodeTest) {
        return node != null && nodeTest.matchesNode(node) ? SingleNodeIterator.makeIterator(node)
                : EmptyIterator.OfNodes.THE_INSTANCE;
    }

    /** Sends a copy of a node and its subtree to a receiver. */
    public static void copy(NodeInfo node, Receiver out, int copyOptions, Location locationId) throws XPathException {
        // copyOptions is never read, so each element brings only the namespaces declared on it;
        // Saxon uses these options to choose, for example, whether all in-scope namespaces are
        // copied.
        switch (node.getNodeKind()) {
            case Type.DOCUMENT:
                out.startDocument(0);
                copyChildren(node, out, copyOptions, locationId);
                out.endDocument();
                break;
            case Type.ELEMENT:
                CopyInformee<?> informee = out.getPipelineConfiguration() == null ? null
                        : (CopyInformee<?>) out.getPipelineConfiguration().getComponent(CopyInformee.class.getName());
                if (informee != null) {
                    informee.notifyElementNode(node);
                }
                out.startElement(nameOf(node), node.getSchemaType(), locationId, 0);
                NamespaceBinding[] declared = node.getDeclaredNamespaces(null);
                if (declared != null) {
                    for (NamespaceBinding ns : declared) {
                        out.namespace(ns, 0);
                    }
                }
                AxisIterator atts = node.iterateAxis(AxisInfo.ATTRIBUTE);
                for (NodeInfo att; (att = atts.next()) != null; ) {
                    copy(att, out, copyOptions, locationId);
                }
                out.startContent();
                copyChildren(node, out, copyOptions, locationId);
                out.endElement();
                break;
            case Type.ATTRIBUTE:
                out.attribute(nameOf(node), (SimpleType) node.getSchemaType(), node.getStringValueCS(), locationId, 0);
                break;
            case Type.TEXT:
                out.characters(node.getStringValueCS(), locationId, 0);
                break;
            case Type.COMMENT:
                out.comment(node.getStringValueCS(), locationId, 0);
                break;
            case Type.PROCESSING_INSTRUCTION:
                out.processingInstruction(node.getLocalPart(), node.getStringValueCS(), locationId, 0);
                break;
            case Type.NAMESPACE:
                out.namespace(new NamespaceBinding(node.getLocalPart(), node.getStringValue()), 0);
                break;
            default:
        }
    }

    private static void copyChildren(NodeInfo node, Receiver out, int copyOptions, Location locationId)
            throws XPathException {
        AxisIterator children = node.iterateAxis(AxisInfo.CHILD);
        for (NodeInfo child; (child = children.next()) != null; ) {
            copy(child, out, copyOptions, locationId);
        }
    }

    private static FingerprintedQName nameOf(NodeInfo node) {
        return new FingerprintedQName(node.getPrefix(), node.getURI(), node.getLocalPart());
    }

    private static List<NodeInfo> collect(List<NodeInfo> list, AxisIterator iter) {
        for (NodeInfo n; (n = iter.next()) != null; ) {
            list.add(n);
        }
        return list;
    }

    /** The ancestors of a node, nearest first, optionally starting with the node itself. */
    public static class AncestorEnumeration implements AxisIterator {

        private NodeInfo next;

        public AncestorEnumeration(NodeInfo start, boolean includeSelf) {
            next = includeSelf ? start : start.getParent();
        }

        public NodeInfo next() {
            NodeInfo current = next;
            if (current != null) {
                next = current.getParent();
            }
            return current;
        }
    }

    /** Passes on the nodes of an iterator that match a test. */
    public static class AxisFilter implements AxisIterator {

        private final AxisIterator base;
        private final NodeTest nodeTest;

        public AxisFilter(AxisIterator base, NodeTest nodeTest) {
            this.base = base;
            this.nodeTest = nodeTest;
        }

        public NodeInfo next() {
            NodeInfo n;
            do {
                n = base.next();
            } while (n != null && !nodeTest.matchesNode(n));
            return n;
        }
    }

    /** The following axis of an attribute or namespace node: its element's descendants, then the element's following nodes. */
    public static class FollowingEnumeration extends ListIterator.OfNodes {

        public FollowingEnumeration(NodeInfo start) {
            super(collect(collect(new ArrayList<>(), start.getParent().iterateAxis(AxisInfo.DESCENDANT)),
                    start.getParent().iterateAxis(AxisInfo.FOLLOWING)));
        }
    }

    /** The preceding axis of an attribute or namespace node, in reverse document order, optionally with its ancestors. */
    public static class PrecedingEnumeration extends ListIterator.OfNodes {

        public PrecedingEnumeration(NodeInfo start, boolean includeAncestors) {
            super(includeAncestors
                    ? collect(collect(new ArrayList<>(), SingleNodeIterator.makeIterator(start.getParent())),
                            start.getParent().iterateAxis(AxisInfo.PRECEDING_OR_ANCESTOR))
                    : collect(new ArrayList<>(), start.getParent().iterateAxis(AxisInfo.PRECEDING)));
        }
    }
}
