/*
 * Presents one node of a DominoTree as a Saxon node, identified by the tree and an integer node
 * number; the underlying DOM node is looked up from the tree each time it is needed. Document
 * order, ancestry, child presence and axis walks are answered from the tree's parallel arrays
 * (depth, next, and flag bits in nameCode). Names come from the tree's fingerprints and name pool,
 * while string values and attributes are read from the DOM. Node numbers follow document order,
 * and a subtree occupies a run of numbers deeper than its root. Attributes are wrapped on demand
 * as DominoAttr objects, and the parent is found through the tree on first use and then cached.
 */
package com.welromex.ee.domino;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AbstractItem;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.PrependAxisIterator;
import net.sf.saxon.tree.iter.SingleNodeIterator;
import net.sf.saxon.tree.tiny.AncestorIterator;
import net.sf.saxon.tree.tiny.TinyNodeImpl;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.tree.wrapper.VirtualNode;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class DominoNode extends AbstractItem implements NodeInfo, VirtualNode {

    private DominoTree tree;
    private int nodeNr;
    /**
     * Cached parent: null until getParent resolves it, unless the three-argument constructor sets
     * it in advance.
     */
    private DominoNode parent;

    public DominoNode(DominoTree tree, int nodeNr) {
        this.tree = tree;
        this.nodeNr = nodeNr;
    }

    public DominoNode(DominoTree tree, int nodeNr, DominoNode parent) {
        this.tree = tree;
        this.nodeNr = nodeNr;
        this.parent = parent;
    }

    public final int getNodeNr() {
        return nodeNr;
    }

    /**
     * Lets a caller that already knows the parent store it, so getParent does not need to ask the
     * tree.
     */
    protected void setParentNode(DominoNode parent) {
        this.parent = parent;
    }

    public boolean effectiveBooleanValue() throws XPathException {
        return true;
    }

    /**
     * No DOM reference is kept in the wrapper; each call asks the tree for the node.
     */
    public Node getDomNode() {
        return tree.getDomNode(nodeNr);
    }

    /**
     * Node numbers follow document order, so the sign of the difference decides; for example,
     * nodes 4 and 9 give -1. Attribute and namespace nodes do the comparison from their side and
     * the result is negated. Any other kind of node raises an AssertionError that names its class.
     */
    public int compareOrder(NodeInfo other) {
        if (other instanceof DominoNode) {
            int c = nodeNr - ((DominoNode)other).nodeNr;
            if (c < 0) {
                return -1;
            } else if (c == 0) {
                return 0;
            } else {
                return +1;
            }
        } else if (other instanceof DominoAttr) {
            return -other.compareOrder(this);
        } else if (other instanceof NamespaceNode) {
            return -other.compareOrder(this);
        } else {
            throw new AssertionError(other.getClass());
        }
    }

    /**
     * Returns an AxisInfo constant. It gives SELF for the same node, ANCESTOR when this node
     * encloses the other, and DESCENDANT when the other encloses this one. Otherwise it gives
     * PRECEDING or FOLLOWING by node number. Only DominoNode arguments are supported.
     */
    public int comparePosition(NodeInfo other) {
        if (other instanceof DominoNode) {
            DominoNode otherNode = (DominoNode)other;

            if (isSameNodeInfo(otherNode)) {
                return AxisInfo.SELF;
            }
            if (isAncestorOrSelf(otherNode)) {
                return AxisInfo.ANCESTOR;
            }
            if (otherNode.isAncestorOrSelf(this)) {
                return AxisInfo.DESCENDANT;
            }
            if (compareOrder(otherNode) < 0) {
                return AxisInfo.PRECEDING;
            } else {
                return AxisInfo.FOLLOWING;
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * An attribute counts as its owning element. Nodes from another tree never match. An ancestor
     * always has a smaller number, so a larger number on this side rules it out at once.
     */
    public boolean isAncestorOrSelf(NodeInfo d) {
        if (d instanceof DominoAttr) {
            return isAncestorOrSelf(d.getParent());
        } else if (d instanceof DominoNode) {
            if (tree != ((DominoNode)d).tree) {
                return false;
            }
            int dn = ((DominoNode)d).nodeNr;
            if (nodeNr > dn) {
                return false;
            } else if (nodeNr == dn) {
                return true;
            } else {
                // A leaf, or a node at least as deep as the candidate, cannot enclose it.
                if (!hasChildNodes()) {
                    return false;
                }
                if (tree.depth[nodeNr] >= tree.depth[dn]) {
                    return false;
                } else {
                    // Follows next links from this node to find where its subtree ends. A link
                    // beyond dn, or no link at all, means dn lies inside; a link to a depth-0 node
                    // also answers true. A link to a smaller number is followed, and the check
                    // repeats from that node. A forward link at or before dn means the subtree
                    // ended first. Example: node 3 with next[3] = 7 holds node 5 (7 > 5) but not
                    // node 8.
                    int n = nodeNr;
                    while (true) {
                        int nextSib = tree.next[n];
                        if (nextSib < 0 || nextSib > dn) {
                            return true;
                        } else if (tree.depth[nextSib] == 0) {
                            return true;
                        } else if (nextSib < n) {
                            n = nextSib;
                        } else {
                            return false;
                        }
                    }
                }

            }

        } else {
            return false;
        }

    }

    public void copy(Receiver out, int copyOptions, Location locationId) throws XPathException {
        Navigator.copy(this, out, copyOptions, locationId);

    }

    /**
     * Concatenates "d", the document number, the letter for the node kind and the node number. For
     * example, node 12 in document 3 gives "d3", then the letter, then "12".
     */
    public void generateId(FastStringBuffer buffer) {
        buffer.append("d");
        buffer.append(Long.toString(tree.getDocumentNumber()));
        buffer.append(TinyNodeImpl.NODE_LETTER[getNodeKind()]);
        buffer.append(Integer.toString(nodeNr));
    }

    /**
     * Only elements flagged with attributes are searched. DOM's getNamedItemNS takes null for no
     * namespace, so an empty URI is turned into null first.
     */
    public String getAttributeValue(String uri, String local) {
        if (hasAttributes()) {
            uri = uri.isEmpty() ? null : uri;
            Node att = getDomNode().getAttributes().getNamedItemNS(uri, local);
            return att == null ? null : att.getNodeValue();
        } else {
            return null;
        }
    }

    public String getBaseURI() {
        return Navigator.getBaseURI(this);
    }

    public int getColumnNumber() {
        return -1;
    }

    public Configuration getConfiguration() {
        return tree.getConfiguration();
    }

    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        // The HAS_NAMESPACES bit in this node's nameCode entry tells whether the element declares
        // any namespaces.
        if ((tree.nameCode[nodeNr] & DominoTree.HAS_NAMESPACES) != 0) {
            return tree.getNamespaceBindings(nodeNr);
        } else {
            return NamespaceBinding.EMPTY_ARRAY;
        }
    }

    /**
     * Elements report the DOM qualified name, prefix included. Processing instructions report
     * their target through the local part, and other kinds have no name.
     */
    public String getDisplayName() {
        if (getNodeKind() == Type.ELEMENT) {
            return getDomNode().getNodeName();
        } else if (getNodeKind() == Type.PROCESSING_INSTRUCTION) {
            return getLocalPart();
        } else {
            return "";
        }
    }

    public int getFingerprint() {
        return tree.getFingerprint(nodeNr);
    }

    public int getLineNumber() {
        return -1;
    }

    public String getLocalPart() {
        try {
            int f = getFingerprint();
            // A fingerprint of -1 marks an unnamed node and gives the empty string.
            return f == -1 ? "" : tree.getNamePool().getLocalName(f);
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public int getNodeKind() {
        return tree.getNodeKind(nodeNr);
    }

    /**
     * Resolved through the tree on the first call and then cached. A result of -1 means there is
     * no parent, so null is returned; because null is what gets cached, the tree is asked again on
     * the next call.
     */
    public DominoNode getParent() {
        if (parent != null) {
            return parent;
        }
        int p = tree.getParentNodeNr(nodeNr);
        if (p == -1) {
            parent = null;
        } else {
            parent = tree.getNode(p);
        }
        return parent;
    }

    /**
     * Splits the DOM qualified name at its first colon: "svg:rect" gives "svg". Other node kinds
     * have no prefix.
     */
    public String getPrefix() {
        if (getNodeKind() == Type.ELEMENT) {
            String name = getDomNode().getNodeName();
            int colon = name.indexOf(':');
            if (colon < 0) {
                return "";
            } else {
                return name.substring(0, colon);
            }
        } else {
            return "";
        }
    }

    public String getPublicId() {
        return null;
    }

    public DominoNode getRoot() {
        return tree.getRootNode();
    }

    /**
     * Elements and the document node are untyped; every other kind falls through to null.
     */
    public SchemaType getSchemaType() {
        switch (getNodeKind()) {
            case Type.ELEMENT:
            case Type.DOCUMENT:
                return Untyped.getInstance();
            case Type.TEXT:
            case Type.ATTRIBUTE:
            case Type.COMMENT:
            case Type.PROCESSING_INSTRUCTION:
            case Type.NAMESPACE:
            default:
                return null;
        }
    }

    public String getSystemId() {
        return tree.getSystemId();
    }

    public TreeInfo getTreeInfo() {
        return tree;
    }

    public String getURI() {
        int fp = getFingerprint();
        return fp == -1 ? "" : tree.getNamePool().getURI(fp);
    }

    /**
     * The node numbered right after this one is its first child exactly when it is deeper. For
     * example, depth 2 at n and 3 at n+1 means a child is present. Only elements and documents are
     * checked.
     */
    public boolean hasChildNodes() {
        int kind = getNodeKind();
        if (kind == Type.ELEMENT || kind == Type.DOCUMENT) {
            return tree.depth[nodeNr + 1] > tree.depth[nodeNr];
        } else {
            return false;
        }
    }

    /**
     * Both flag tests read bits in this node's nameCode entry and apply only to elements.
     */
    public boolean hasAttributes() {
        return getNodeKind() == Type.ELEMENT && (tree.nameCode[nodeNr] & DominoTree.HAS_ATTRIBUTES) != 0;
    }

    public boolean hasNamespaces() {
        return getNodeKind() == Type.ELEMENT && (tree.nameCode[nodeNr] & DominoTree.HAS_NAMESPACES) != 0;
    }

    public boolean hasFingerprint() {
        return true;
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

    /**
     * Equality is by tree and node number, so separate wrapper objects for one node compare equal.
     */
    public boolean isSameNodeInfo(NodeInfo other) {
        return other instanceof DominoNode && ((DominoNode)other).tree == tree && ((DominoNode)other).nodeNr == nodeNr;
    }

    public AxisIterator iterateAxis(byte axisNumber) {
        return iterateAxis(axisNumber, AnyNodeTest.getInstance());
    }

    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {

        int kind = getNodeKind();

        switch (axisNumber) {
            case AxisInfo.ANCESTOR:
                return new AncestorIterator(this, nodeTest);

            case AxisInfo.ANCESTOR_OR_SELF:
                AxisIterator ancestors = new AncestorIterator(this, nodeTest);
                if (nodeTest.matchesNode(this)) {
                    return new PrependAxisIterator(this, ancestors);
                } else {
                    return ancestors;
                }

            // A name test looks up the one attribute directly by namespace and local name, with an
            // empty URI turned into null as DOM expects. Any other test lists every attribute and
            // filters the list. The DOM node's lock is held while its attribute map is read.
            case AxisInfo.ATTRIBUTE:
                if (!hasAttributes()) {
                    return EmptyIterator.OfNodes.THE_INSTANCE;
                }
                Node element = getDomNode();
                if (nodeTest instanceof NameTest) {
                    String uri = ((NameTest)nodeTest).getNamespaceURI();
                    if (uri.isEmpty()) {
                        uri = null;
                    }
                    String local = ((NameTest)nodeTest).getLocalPart();
                    synchronized(getDomNode()) {
                        Attr attr = (Attr)element.getAttributes().getNamedItemNS(uri, local);
                        if (attr == null) {
                            return EmptyIterator.OfNodes.THE_INSTANCE;
                        } else {
                            return SingleNodeIterator.makeIterator(new DominoAttr(tree, this, attr));
                        }
                    }
                } else {
                    synchronized(element) {
                        List<DominoAttr> list = new ArrayList<DominoAttr>();
                        NamedNodeMap atts = element.getAttributes();
                        if (atts != null) {
                            int attsLen = atts.getLength();
                            for (int i = 0; i < attsLen; i++) {
                                String name = atts.item(i).getNodeName();
                                // Example: "xmlns" and "xmlns:p" are skipped, while "xmlnsx" is
                                // kept because its sixth character is not a colon.
                                if (name.startsWith("xmlns") && (name.length() == 5 || name.charAt(5) == ':')) {
                                    // skip namespace declarations, which are not attributes in the XDM
                                } else {
                                    list.add(new DominoAttr(tree, this, (Attr) atts.item(i)));
                                }
                            }
                        }
                        // The filter applies kind tests and other tests that are not name tests to
                        // the collected attributes.
                        return new Navigator.AxisFilter(new ListIterator.OfNodes(list), nodeTest);
                    }
                }

            case AxisInfo.CHILD:
                if (hasChildNodes()) {
                    return new SiblingIterator(tree, this, nodeTest, true);
                } else {
                    return EmptyIterator.OfNodes.THE_INSTANCE;
                }

            case AxisInfo.DESCENDANT:
                // From the document node, an element name test is answered by the tree's
                // getAllElements lookup for that fingerprint instead of a walk; otherwise
                // DescendantIterator scans the subtree.
                if (kind == Type.DOCUMENT && nodeTest instanceof NameTest && nodeTest.getPrimitiveType() == Type.ELEMENT) {
                    return tree.getAllElements(nodeTest.getFingerprint());
                } else if (hasChildNodes()) {
                    return new DescendantIterator(tree, this, nodeTest);
                } else {
                    return EmptyIterator.OfNodes.THE_INSTANCE;
                }

            // Without children, only this node itself can match.
            case AxisInfo.DESCENDANT_OR_SELF:
                if (hasChildNodes()) {
                    AxisIterator descendants = new DescendantIterator(tree, this, nodeTest);
                    if (nodeTest.matchesNode(this)) {
                        return new PrependAxisIterator(this, descendants);
                    } else {
                        return descendants;
                    }
                } else {
                    return Navigator.filteredSingleton(this, nodeTest);
                }

            case AxisInfo.FOLLOWING:
                // For an attribute or namespace kind, the walk is started from the parent. The
                // depth-0 root has nothing following it.
                if (kind == Type.ATTRIBUTE || kind == Type.NAMESPACE) {
                    return new FollowingIterator(tree, getParent(), nodeTest, true);
                } else {
                    if (tree.depth[nodeNr] == 0) {
                        return EmptyIterator.OfNodes.THE_INSTANCE;
                    }
                    return new FollowingIterator(tree, this, nodeTest, false);
                }

            case AxisInfo.FOLLOWING_SIBLING:
                // Attribute and namespace kinds and the depth-0 root have no siblings.
                if (kind == Type.ATTRIBUTE || kind == Type.NAMESPACE || tree.depth[nodeNr] == 0) {
                    return EmptyIterator.OfNodes.THE_INSTANCE;
                }
                return new SiblingIterator(tree, this, nodeTest, false);

            case AxisInfo.NAMESPACE:
                // Only elements have namespace nodes. An element that declares namespaces builds
                // them itself. One that declares none takes its parent element's namespace axis,
                // and one whose parent is not an element gets only the xml namespace binding.
                if (kind != Type.ELEMENT) {
                    return EmptyIterator.OfNodes.THE_INSTANCE;
                } else {
                    AxisIterator unfiltered;
                    if (hasNamespaces()) {
                        unfiltered = NamespaceNode.makeIterator(this, nodeTest);
                    } else {
                        DominoNode parent = getParent();
                        if (parent.getNodeKind() == Type.ELEMENT) {
                            unfiltered = parent.iterateAxis(axisNumber, nodeTest);
                        } else {
                            unfiltered = SingleNodeIterator.makeIterator(new NamespaceNode(this, NamespaceBinding.XML, 0));
                        }
                    }
                    return new Navigator.AxisFilter(unfiltered, nodeTest);
                }

            case AxisInfo.PARENT:
                return Navigator.filteredSingleton(getParent(), nodeTest);

            case AxisInfo.PRECEDING:
                // As with the following axis, an attribute or namespace kind starts from its
                // parent, and the root yields nothing.
                if (kind == Type.ATTRIBUTE || kind == Type.NAMESPACE) {
                    return new PrecedingIterator(tree, getParent(), nodeTest, false);
                } else {
                    if (tree.depth[nodeNr] == 0) {
                        return EmptyIterator.OfNodes.THE_INSTANCE;
                    }
                    return new PrecedingIterator(tree, this, nodeTest, false);
                }

            case AxisInfo.PRECEDING_SIBLING:
                if (kind == Type.ATTRIBUTE || kind == Type.NAMESPACE || tree.depth[nodeNr] == 0) {
                    return EmptyIterator.OfNodes.THE_INSTANCE;
                }
                return new PrecedingSiblingIterator(tree, this, nodeTest);

            case AxisInfo.SELF:
                return Navigator.filteredSingleton(this, nodeTest);

            case AxisInfo.PRECEDING_OR_ANCESTOR:
                // The document node has no preceding nodes and no ancestors.
                if (kind == Type.DOCUMENT) {
                    return EmptyIterator.OfNodes.THE_INSTANCE;
                }
                return new PrecedingIterator(tree, this, nodeTest, true);

            default:
                throw new IllegalArgumentException("Unknown axis number " + axisNumber);
        }
    }

    /**
     * Comments and processing instructions atomize to xs:string; every other kind atomizes to
     * xs:untypedAtomic.
     */
    public AtomicSequence atomize() throws XPathException {
        switch (getNodeKind()) {
            case Type.COMMENT:
            case Type.PROCESSING_INSTRUCTION:
                return new StringValue(getStringValueCS());
            default:
                return new UntypedAtomicValue(getStringValueCS());
        }
    }

    public CharSequence getStringValueCS() {
        String value;
        switch (getNodeKind()) {
            // Element and document values are the concatenated text of all DOM descendants,
            // gathered by DOMNodeWrapper.expandStringValue; a node without children gives the
            // empty string.
            case Type.ELEMENT:
            case Type.DOCUMENT:
                if (hasChildNodes()) {
                    NodeList children = getDomNode().getChildNodes();
                    FastStringBuffer sb = new FastStringBuffer(FastStringBuffer.C16);
                    DOMNodeWrapper.expandStringValue(children, sb);
                    return sb;
                } else {
                    return "";
                }
            case Type.ATTRIBUTE:
                return emptyIfNull(((Attr)getDomNode()).getValue());
            case Type.TEXT:
                value = emptyIfNull(getDomNode().getNodeValue());
                // flag bit: the text continues in the following DOM siblings
                if ((tree.nameCode[nodeNr] & DominoTree.HAS_CONTINUATION) != 0) {
                    // Appends each following DOM sibling for as long as it is a Text node, and
                    // CDATA sections count because they implement Text. For example, siblings "ab"
                    // and "cd" followed by an element give "abcd".
                    FastStringBuffer buffer = new FastStringBuffer(value);
                    Node textNode = getDomNode();
                    while ((textNode = textNode.getNextSibling()) instanceof Text) {
                        buffer.append(emptyIfNull(textNode.getNodeValue()));
                    }
                    return buffer;
                } else {
                    return value;
                }
            case Type.PROCESSING_INSTRUCTION:
            case Type.COMMENT:
                return emptyIfNull(getDomNode().getNodeValue());
            default:
                return "";
        }
    }

    /**
     * Turns a null DOM value into the empty string, so the string-value cases never return null.
     */
    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    public String getStringValue() {
        return getStringValueCS().toString();
    }

    public Location saveLocation() {
        return null;
    }

    public void setSystemId(String systemId) {
        // no-op: the system ID comes from the tree
    }

    /**
     * Both accessors return the same DOM node for the VirtualNode interface.
     */
    public Node getRealNode() {
        return getDomNode();
    }

    public Node getUnderlyingNode() {
        return getDomNode();
    }
}
