/*
 * Presents one DOM attribute as a Saxon attribute node, tied to the DominoNode element that owns
 * it and to that element's DominoTree. Names and values are read from the DOM Attr on each call.
 * Identity rests on the parent plus the namespace URI and local name, not on the wrapper object.
 * Ordering against other nodes uses DOM document position, while ordering among attributes of one
 * element follows the parent's attribute axis. Ancestor, parent, following and preceding axes are
 * routed through the parent or Saxon's Navigator helpers, and the axes below an attribute are
 * empty.
 */
package com.welromex.ee.domino;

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
import net.sf.saxon.tree.iter.PrependAxisIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.UntypedAtomicValue;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class DominoAttr extends AbstractItem implements NodeInfo {

    private DominoTree tree;
    private DominoNode parent;
    private final Attr domAttr;

    public DominoAttr(DominoTree tree, DominoNode parent, Attr domAttr) {
        this.tree = tree;
        this.parent = parent;
        this.domAttr = domAttr;
    }

    public boolean effectiveBooleanValue() throws XPathException {
        return true;
    }

    public TreeInfo getTreeInfo() {
        return tree;
    }

    public Configuration getConfiguration() {
        return tree.getConfiguration();
    }

    public int getNodeKind() {
        return Type.ATTRIBUTE;
    }

    /**
     * DominoNode builds a new wrapper on every attribute-axis call, so equality compares the
     * owning element and the expanded name rather than object identity.
     */
    public boolean isSameNodeInfo(NodeInfo other) {
        return other instanceof DominoAttr &&
                parent.isSameNodeInfo(((DominoAttr)other).parent) &&
                getLocalPart().equals(other.getLocalPart()) &&
                getURI().equals(other.getURI());
    }

    public String getSystemId() {
        return tree.getSystemId();
    }

    public String getPublicId() {
        return null;
    }

    public String getBaseURI() {
        return Navigator.getBaseURI(this);
    }

    public int getLineNumber() {
        return -1;
    }

    public int getColumnNumber() {
        return -1;
    }

    /**
     * First finds the DOM node behind the other wrapper. For any other kind of NodeInfo, the
     * question is handed to that node and its answer is negated, so each side only has to know how
     * to compare itself.
     */
    public int compareOrder(NodeInfo other) {
        Node otherDomNode;
        if (other instanceof DominoAttr) {
            otherDomNode = ((DominoAttr) other).domAttr;
        } else if (other instanceof DominoNode) {
            otherDomNode = ((DominoNode) other).getDomNode();
        } else {
            return -other.compareOrder(this);
        }

        if (isSameNodeInfo(other)) {
            return 0;
        }
        // The DOM attribute is locked while compareDocumentPosition runs. PRECEDING or CONTAINS
        // means the other node comes before this attribute or encloses it, so this one sorts after
        // it (+1). FOLLOWING or CONTAINED_BY gives -1. A result with neither pair of flags ends in
        // an AssertionError.
        synchronized(domAttr) {
            short relationship = domAttr.compareDocumentPosition(otherDomNode);
            if ((relationship & (Node.DOCUMENT_POSITION_PRECEDING | Node.DOCUMENT_POSITION_CONTAINS)) != 0) {
                return +1;
            } else if ((relationship & (Node.DOCUMENT_POSITION_FOLLOWING | Node.DOCUMENT_POSITION_CONTAINED_BY)) != 0) {
                return -1;
            } else {
                throw new AssertionError();
            }
        }
    }

    public int comparePosition(NodeInfo other) {
        // Two attributes of the same element are ordered by which one the parent's attribute axis
        // yields first: meeting this one first gives -1, and meeting the other first gives +1.
        // Every other case is decided by comparing the parent with the other node.
        if (other instanceof DominoAttr && getParent().isSameNodeInfo(other.getParent())) {
            if (isSameNodeInfo(other)) {
                return 0;
            }
            AxisIterator iter = getParent().iterateAxis(AxisInfo.ATTRIBUTE);
            NodeInfo sibling;
            while ((sibling = iter.next()) != null) {
                if (sibling.isSameNodeInfo(this)) {
                    return -1;
                } else if (sibling.isSameNodeInfo(other)) {
                    return +1;
                }
            }
            // Reached only if neither attribute turns up on the parent's attribute axis.
            throw new IllegalStateException("Attribute is not among the attributes of its parent element");
        } else {
            return getParent().comparePosition(other);
        }
    }

    /**
     * No fingerprint is kept; the name is taken from the DOM attribute each time it is needed.
     */
    public boolean hasFingerprint() {
        return false;
    }

    public int getFingerprint() {
        return -1;
    }

    public String getLocalPart() {
        return domAttr.getLocalName();
    }

    public String getURI() {
        // DOM uses null for no namespace. The empty string is returned instead, so callers such as
        // isSameNodeInfo can call equals on the result.
        String uri = domAttr.getNamespaceURI();
        return uri == null ? "" : uri;
    }

    public String getDisplayName() {
        return domAttr.getNodeName();
    }

    /**
     * Takes the qualified name up to its first colon: "xlink:href" gives "xlink", and "id" gives
     * the empty string.
     */
    public String getPrefix() {
        String name = domAttr.getNodeName();
        int colon = name.indexOf(':');
        if (colon < 0) {
            return "";
        } else {
            return name.substring(0, colon);
        }
    }

    public SchemaType getSchemaType() {
        return BuiltInAtomicType.UNTYPED_ATOMIC;
    }

    public NodeInfo getParent() {
        return parent;
    }

    public AxisIterator iterateAxis(byte axisNumber) {
        return iterateAxis(axisNumber, AnyNodeTest.getInstance());
    }

    /**
     * Return an iteration over the nodes reached by the given axis from this node
     *
     * @param axisNumber an integer identifying the axis; one of the constants
     *                   defined in class {@link net.sf.saxon.om.AxisInfo}
     * @param nodeTest   A pattern to be matched by the returned nodes
     * @return an AxisIterator that scans the nodes reached by the axis in
     *         turn.
     * @see net.sf.saxon.om.AxisInfo
     */

    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        // The parent is this attribute's first ancestor, so the ancestor axis is the parent's
        // ancestor-or-self axis. Ancestor-or-self also puts this attribute in front when it passes
        // the test.
        switch (axisNumber) {
            case AxisInfo.ANCESTOR:
                return parent.iterateAxis(AxisInfo.ANCESTOR_OR_SELF, nodeTest);
            case AxisInfo.ANCESTOR_OR_SELF:
                if (nodeTest.matchesNode(this)) {
                    return new PrependAxisIterator(this, parent.iterateAxis(AxisInfo.ANCESTOR_OR_SELF, nodeTest));
                } else {
                    return parent.iterateAxis(AxisInfo.ANCESTOR_OR_SELF, nodeTest);
                }
            // These axes yield nothing when started from an attribute.
            case AxisInfo.ATTRIBUTE:
            case AxisInfo.CHILD:
            case AxisInfo.NAMESPACE:
            case AxisInfo.PRECEDING_SIBLING:
            case AxisInfo.FOLLOWING_SIBLING:
            case AxisInfo.DESCENDANT:
            case AxisInfo.DESCENDANT_OR_SELF:
                return EmptyIterator.OfNodes.THE_INSTANCE;
            // Following, preceding and preceding-or-ancestor come from Saxon's generic Navigator
            // enumerations, filtered by the node test.
            case AxisInfo.FOLLOWING:
                return new Navigator.AxisFilter(new Navigator.FollowingEnumeration(this), nodeTest);
            case AxisInfo.PARENT:
                return Navigator.filteredSingleton(parent, nodeTest);
            case AxisInfo.PRECEDING:
                return new Navigator.AxisFilter(new Navigator.PrecedingEnumeration(this, false), nodeTest);
            case AxisInfo.SELF:
                return Navigator.filteredSingleton(this, nodeTest);
            case AxisInfo.PRECEDING_OR_ANCESTOR:
                return new Navigator.AxisFilter(new Navigator.PrecedingEnumeration(this, true), nodeTest);
            default:
                throw new IllegalArgumentException("Unknown axis number " + axisNumber);
        }
    }

    /**
     * An attribute carries no attributes, so every lookup answers null.
     */
    public String getAttributeValue(String uri, String local) {
        return null;
    }

    public NodeInfo getRoot() {
        return getParent().getRoot();
    }

    public boolean hasChildNodes() {
        return false;
    }

    /**
     * Extends the parent's ID with "a" and the name-pool fingerprint of this attribute's expanded
     * name. allocateFingerprint adds the name to the pool when it is absent, so two wrappers of
     * one attribute produce equal IDs.
     */
    public void generateId(FastStringBuffer buffer) {
        getParent().generateId(buffer);
        buffer.append("a");
        buffer.append(Integer.toString(tree.getNamePool().allocateFingerprint(getURI(), getLocalPart())));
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

    public String getStringValue() {
        return domAttr.getValue();
    }

    public CharSequence getStringValueCS() {
        return domAttr.getValue();
    }

    /**
     * Attributes here are untyped, so the value atomizes to xs:untypedAtomic, which matches
     * getSchemaType.
     */
    public AtomicSequence atomize() throws XPathException {
        return new UntypedAtomicValue(getStringValue());
    }

    public Location saveLocation() {
        return null;
    }

    /**
     * The system ID belongs to the tree, so setting it here has no effect.
     */
    public void setSystemId(String systemId) {

    }
}
