package com.welromex.ee.stream.om;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * This class represents a fleeting node: one in a fleeting node tree. Fleeting node
 * trees are used as an intermediate step in event-driven transformations.
 */


public class FleetingNode implements NodeInfo {

    /**
     * Null only for the document node, which never calls setParent.
     */
    private FleetingNode parent;
    /**
     * Every node shares its parent's document node; the document node refers to itself.
     */
    protected FleetingDocumentNode root;
    private int nodeKind;
    private NodeName nodeName;
    private SchemaType typeAnnotation;
    private CharSequence stringValue;
    private int nodeNumber;

    /*
     * Implementations of methods on Item and Sequence
     */

    public NodeInfo head() {
        return this;
    }

    public SequenceIterator iterate() {
        return SingletonIterator.makeIterator(this);
    }

    /**
     * Get the TreeInfo containing the root node
     */

    public TreeInfo getTreeInfo() {
        return root;
    }

    /**
     * Get the depth of this node in the tree
     *
     * @return The depth of this node in the tree. The root has depth 0, each successive level
     *         is one greater than the level of the parent.
     */

    public int getDepth() {
        // Computed by walking up the parent chain on each call. For example, an attribute of a
        // top-level element has depth 2.
        return parent == null ? 0 : parent.getDepth() + 1;
    }

    /**
     * Get the node number (in document order) of this node within the tree. Numbering starts at 0
     * for the root node.
     *
     * @return the sequence number.
     */

    public int getNodeNumber() {
        // Assigned from the root's counter when setParent runs; a document node keeps the default
        // 0.
        return nodeNumber;
    }

    /**
     * Internal method (<b>only to be used by the streaming transformer</b>) to set the
     * parent-child relationships when building an internal fleeting node tree as
     * part of a push pipeline
     *
     * @param parent the parent of this node
     */

    public void setParent(FleetingNode parent) {
        // Order matters: the parent must already have its root set, because both the root
        // reference and a new node number come from it. Each call allocates another number, so
        // calling it twice on one node leaves a gap.
        this.parent = parent;
        root = parent.root;
        nodeNumber = root.allocateNodeNumber();
    }

    /**
     * Internal method (<b>only to be used by the streaming transformer</b>) to set the
     * node name of this node
     *
     * @param name the name of this node
     */

    public void setNodeName(NodeName name) {
        nodeName = name;
    }

    /**
     * Internal method (<b>only to be used by the streaming transformer</b>) to set the
     * node kind of this node
     *
     * @param nodeKind the kind of node
     */

    public void setNodeKind(int nodeKind) {
        this.nodeKind = nodeKind;
    }

    /**
     * Internal method (<b>only to be used by the streaming transformer</b>) to set the
     * string value of this node
     *
     * @param stringValue the string value of this node
     */

    public void setStringValue(CharSequence stringValue) {
        // The sequence is held as given, not copied, so a mutable buffer passed here still shows
        // later changes to it.
        this.stringValue = stringValue;
    }

    /**
     * Internal method (<b>only to be used by the streaming transformer</b>) to set the
     * type annotation of this node
     *
     * @param typeAnnotation the type annotation of this node
     */

    public void setTypeAnnotation(SchemaType typeAnnotation) {
        this.typeAnnotation = typeAnnotation;
    }

    //////////                               //////////
    ////////// METHODS FOR THE NodeInfo API ///////////
    //////////                               //////////

    /**
     * Return the kind of node.
     *
     * @return one of the values Type.ELEMENT, Type.TEXT, Type.ATTRIBUTE, etc.
     */

    public final int getNodeKind() {
        return nodeKind;
    }

    /**
     * Determine whether this is the same node as another node.
     * Note: a.isSameNodeInfo(b) if and only if generateId(a)==generateId(b).
     *
     * @return true if this Node object and the supplied Node object represent the
     *         same node in the tree.
     */

    public final boolean isSameNodeInfo(NodeInfo other) {
        // Object identity decides for most nodes. Two attribute or namespace objects also count as
        // the same node when they share the same parent object and name. For attributes that name
        // is the URI and local part; for namespaces it is the local part alone.
        return this == other || (getNodeKind() == Type.ATTRIBUTE && other.getNodeKind() == Type.ATTRIBUTE &&
                getParent() == other.getParent() && getURI().equals(other.getURI()) &&
                getLocalPart().equals(other.getLocalPart())) ||
                (getNodeKind() == Type.NAMESPACE && other.getNodeKind() == Type.NAMESPACE &&
                        getParent() == other.getParent() && getLocalPart().equals(other.getLocalPart()));
    }

    /**
     * Get the System ID for the node.
     *
     * @return the System Identifier of the entity in the source document
     *         containing the node, or null if not known. Note this is not the
     *         same as the base URI: the base URI can be modified by xml:base, but
     *         the system ID cannot.
     */

    public String getSystemId() {
        return root.getSystemId();
    }

    /**
     * Get the public identifier of the document entity containing this node.
     *
     * @return The public identifier, or null if not available
     */

    public String getPublicId() {
        return null;
    }

    /**
     * Get the base URI for the node. Default implementation for child nodes gets
     * the base URI of the parent node.
     */

    public String getBaseURI() {
        return Navigator.getBaseURI(this);
    }

    /**
     * Get line number
     *
     * @return the line number of the node in its original source document; or
     *         -1 if not available
     */

    public int getLineNumber() {
        // Source positions are not kept, so the line number and column number are always -1.
        return -1;
    }

    /**
     * Get column number
     *
     * @return the column number of the node in its original source document; or
     *         -1 if not available
     */

    public int getColumnNumber() {
        return -1;
    }

    /**
     * Get an immutable copy of this location
     *
     * @return this node
     */

    public Location saveLocation() {
        return this;
    }

    /**
     * Determine the relative position of this node and another node, in document order.
     * The other node will always be in the same document.
     *
     * @param other The other node, whose position is to be compared with this
     *              node
     * @return -1 if this node precedes the other node, +1 if it follows the other
     *         node, or 0 if they are the same node. (In this case, isSameNode() will always
     *         return true, and the two nodes will produce the same result for generateId())
     */

    public final int compareOrder(NodeInfo other) {
        // Order is decided only along ancestor lines. An element precedes its own attributes and
        // namespace nodes. For an attribute or namespace node of any other element, the comparison
        // moves to that element.
        if (isSameNodeInfo(other)) {
            return 0;
        }
        switch (getNodeKind()) {
        case Type.ELEMENT:
            if (other.getNodeKind() == Type.ATTRIBUTE || other.getNodeKind() == Type.NAMESPACE) {
                // attribute or namespace: compare against its parent element
                if (isSameNodeInfo(other.getParent())) {
                    return -1;
                } else {
                    return compareOrder(other.getParent());
                }
            }
            // see if one element is an ancestor of the other
            if (Navigator.isAncestorOrSelf(this, other)) {
                // An ancestor precedes its descendants. Two elements where neither is an ancestor
                // of the other cannot be ordered and raise IllegalStateException.
                return -1;
            }
            if (Navigator.isAncestorOrSelf(other, this)) {
                return +1;
            }
            throw new IllegalStateException();
        case Type.ATTRIBUTE:
            if (other.getNodeKind() == Type.ATTRIBUTE) {
                // Attributes of the same element compare by their index within it. Identical ones
                // were already caught by isSameNodeInfo, so the result is never 0 here.
                if (getParent().isSameNodeInfo(other.getParent())) {
                    // compare their positions within the parent element
                    int thisIndex = ((FleetingElementNode)getParent()).getAttributeIndex(getURI(), getLocalPart());
                    int otherIndex = ((FleetingElementNode)getParent()).getAttributeIndex(other.getURI(), other.getLocalPart());
                    return ((thisIndex < otherIndex) ? -1 : +1);
                } else {
                    return getParent().compareOrder(other.getParent());
                }
            } else if (other.getNodeKind() == Type.NAMESPACE) {
                // Namespace nodes precede the attributes of the same element.
                if (getParent().isSameNodeInfo(other.getParent())) {
                    return +1;
                } else {
                    return getParent().compareOrder(other.getParent());
                }
            } else {
                // An attribute follows its own element; against any other node, its element's
                // position decides.
                if (other.isSameNodeInfo(getParent())) {
                    return +1;
                } else {
                    return getParent().compareOrder(other);
                }
            }
        case Type.NAMESPACE:
            if (other.getNodeKind() == Type.NAMESPACE) {
                // Namespace nodes of one element compare by their index among that element's
                // namespace nodes.
                if (getParent().isSameNodeInfo(other.getParent())) {
                    // compare their positions within the parent element
                    int thisIndex = ((FleetingElementNode)getParent()).getNamespaceNodeIndex(getLocalPart());
                    int otherIndex = ((FleetingElementNode)getParent()).getNamespaceNodeIndex(other.getLocalPart());
                    return ((thisIndex < otherIndex) ? -1 : +1);
                } else {
                    return getParent().compareOrder(other.getParent());
                }
            } else if (other.getNodeKind() == Type.ATTRIBUTE) {
                if (getParent().isSameNodeInfo(other.getParent())) {
                    return -1;
                } else {
                    return getParent().compareOrder(other.getParent());
                }
            } else {
                if (other.isSameNodeInfo(getParent())) {
                    return +1;
                } else {
                    return getParent().compareOrder(other);
                }
            }

        // Text, comment and processing-instruction nodes report +1 against any different node,
        // without examining it.
        case Type.PROCESSING_INSTRUCTION:
        case Type.COMMENT:
        case Type.TEXT:
            return +1;

        case Type.DOCUMENT:
            // A document node precedes every other node of its tree.
            return -1;
        default:
            throw new IllegalStateException();
        }
    }

    /**
     * Get the relative position of this node within the tree
     */

     public final int comparePosition(NodeInfo other) {
        // Only self, ancestor and descendant relations can be determined; any other pair throws
        // UnsupportedOperationException.
        if (isSameNodeInfo(other)) {
            return AxisInfo.SELF;
        } else if (Navigator.isAncestorOrSelf(this, other)) {
            return AxisInfo.ANCESTOR;
        } else if (Navigator.isAncestorOrSelf(other, this)) {
            return AxisInfo.DESCENDANT;
        }

        throw new UnsupportedOperationException("Cannot compare positions of streamed nodes");
    }

    /**
     * Get the string value of the node.
     *
     * @return the string value, as a String.
     */

    public final String getStringValue() {
        // The string value is available only after setStringValue has been called; until then this
        // throws.
        if (stringValue == null) {
            throw new UnsupportedOperationException(
                    "The string value of a streamed node is not available");
        }
        return stringValue.toString();
    }

    /**
     * Determine whether the node has any children.
     *
     * @return false
     */

    public boolean hasChildNodes() {
        return false;
    }

    /**
     * Determine whether the node has a fingerprint.
     *
     * @return true
     */

    public boolean hasFingerprint() {
        return true;
    }

    /**
     * Return the fingerprint, indicating the name of the node.
     *
     * @return the fingerprint. Returns -1 for a node with no name.
     */

    public final int getFingerprint() {
        // The fingerprint is obtained through the root's name pool, which needs the document's
        // configuration. Unnamed nodes give -1.
        return nodeName == null ? -1 : nodeName.obtainFingerprint(getNamePool());
    }

    /**
     * Get the local part of the name of this node. This is the name after the ":" if any.
     *
     * @return the local part of the name. For an unnamed node, returns "".
     */

    public final String getLocalPart() {
        return nodeName == null ? "" : nodeName.getLocalPart();
    }

    /**
     * Get the URI part of the name of this node. This is the URI correponding to the prefix,
     * or the URI of the default namespace if appropriate.
     *
     * @return The URI of the namespace of this node. For an unnamed node, returns "".
     */

    public final String getURI() {
        return nodeName == null ? "" : nodeName.getURI();
    }

    /**
     * Get the display name of this node. For elements and attributes this is [prefix:]localname.
     * For unnamed nodes, it is an empty string.
     *
     * @return The display name of this node.
     *         For a node with no name, return an empty string.
     */

    public final String getDisplayName() {
        return nodeName == null ? "" : nodeName.getDisplayName();
    }

    /**
     * Get the prefix part of the name of this node. This is the name before the ":" if any.
     *
     * @return the prefix part of the name. For an unnamed node, return an empty string.
     */

    public final String getPrefix() {
        return nodeName == null ? "" : nodeName.getPrefix();
    }

    /**
     * Get the configuration
     *
     * @return the Saxon configuration
     */

    public Configuration getConfiguration() {
        return root.getConfiguration();
    }

    /**
     * Get the NamePool that holds the namecode for this node
     *
     * @return the name pool
     */

    public NamePool getNamePool() {
        return root.getNamePool();
    }

    /**
     * Get the type annotation of this node.
     *
     * @return the type annotation, or null if none has been set.
     */

    public final SchemaType getSchemaType() {
        return typeAnnotation;
    }

    /**
     * Get the typed value of the item, obtained by atomizing the node
     * according to its type annotation.
     *
     * @return the atomized value.
     * @throws net.sf.saxon.trans.XPathException
     *          if the node cannot be atomized
     */

    public AtomicSequence atomize() throws XPathException {
        // Delegates to the type annotation, so one must have been set. The document node overrides
        // this with an untyped result.
        return typeAnnotation.atomize(this);
    }

    /**
     * Get a character string that uniquely identifies this node within the document
     *
     * @param buffer the buffer to which the identifier is appended
     */

    public void generateId(/*@NotNull*/ FastStringBuffer buffer) {
        // Example: in document 7, an element with node number 3 gives "s7f3", its attribute at
        // index 2 gives "s7f3a2", and the document node gives "s7". Attributes and namespaces use
        // their index, not a node number, so separately built objects for the same attribute get
        // the same identifier, matching isSameNodeInfo.
        switch (getNodeKind()) {
            case Type.ATTRIBUTE:
                getParent().generateId(buffer);
                buffer.append('a');
                buffer.append(((FleetingElementNode)getParent()).getAttributeIndex(getURI(), getLocalPart()) + "");
                break;
            case Type.NAMESPACE:
                getParent().generateId(buffer);
                buffer.append('n');
                buffer.append(((FleetingElementNode)getParent()).getNamespaceNodeIndex(getLocalPart()) + "");
                break;
            case Type.DOCUMENT:
                // Math.abs keeps a negative document number from adding a minus sign.
                buffer.append("s" + Math.abs(getTreeInfo().getDocumentNumber()));
                break;
            default:
                buffer.append("s" + Math.abs(getTreeInfo().getDocumentNumber()));
                buffer.append("f" + nodeNumber);
                break;
        }
    }

    /**
     * Get the parent node if there is one, null if it is a top-level node
     *
     * @return the parent node, or null
     */

    public final NodeInfo getParent() {
        return parent;
    }

    /**
     * Return the string value of the attribute with a given name, if present
     *
     * @param uri   the namespace URI of the attribute name
     * @param local the local part of the attribute name
     * @return the attribute value if it exists, or null if it does not exist.
     */

    public String getAttributeValue(/*@NotNull*/ String uri, /*@NotNull*/ String local) {
        // No attributes are held at this level, so every lookup gives null.
        return null;
    }

    /**
     * Get the root node of the tree containing this node
     *
     * @return the NodeInfo representing the top-level ancestor of this node.
     *         This will not necessarily be a document node
     */

    public NodeInfo getRoot() {
        return root;
    }

    /**
     * Return an iterator over the nodes reached by the given axis from this node
     *
     * @param axisNumber the axis to be iterated over
     * @return a AxisIterator that scans the nodes reached by the axis in turn.
     * @throws UnsupportedOperationException if the required axis is not available
     */

    public final AxisIterator iterateAxis(final byte axisNumber) {
        return iterateAxis(axisNumber, AnyNodeTest.getInstance());
    }

    /**
     * Return an iterator over the nodes reached by the given axis from this node
     *
     * @param axisNumber the axis to be iterated over
     * @param nodeTest   A pattern to be matched by the returned nodes; nodes
     *                   that do not match this pattern are not returned
     * @return a AxisIterator that scans the nodes reached by the axis in turn.
     */

    public AxisIterator iterateAxis(final byte axisNumber, /*@NotNull*/ final NodeTest nodeTest) {

        // Axes that are always empty for this node kind return at once, before the axis itself is
        // examined.
        if (AxisInfo.isAlwaysEmpty(axisNumber, nodeKind)) {
            return EmptyIterator.OfNodes.THE_INSTANCE;
        }

        // Only ancestor, parent and self axes can be followed, and the attribute and namespace
        // axes are empty here. Any other axis throws UnsupportedOperationException wrapping an
        // SXST0061 error.
        switch (axisNumber) {
            case AxisInfo.ANCESTOR:
                if (nodeKind == Type.DOCUMENT) {
                    return EmptyIterator.OfNodes.THE_INSTANCE;
                } else {
                    return new Navigator.AxisFilter(new Navigator.AncestorEnumeration(this, false), nodeTest);
                }

            case AxisInfo.ANCESTOR_OR_SELF:
                if (nodeKind == Type.DOCUMENT) {
                    return Navigator.filteredSingleton(this, nodeTest);
                } else {
                    return new Navigator.AxisFilter(new Navigator.AncestorEnumeration(this, true), nodeTest);
                }

            case AxisInfo.ATTRIBUTE:
                return EmptyIterator.OfNodes.THE_INSTANCE;

            case AxisInfo.NAMESPACE:
                return EmptyIterator.OfNodes.THE_INSTANCE;

            case AxisInfo.PARENT:
                return Navigator.filteredSingleton(getParent(), nodeTest);

            case AxisInfo.SELF:
                return Navigator.filteredSingleton(this, nodeTest);
            default:
                XPathException err = new XPathException(
                        "Navigation using " + AxisInfo.axisName[axisNumber] + " axis is not supported from a streamed input node", "SXST0061");
                throw new UnsupportedOperationException(err);
        }
    }

    /**
     * Copy this node to a given outputter (supporting some or all of the functionality
     * of the Receiver interface). This method is primarily for internal use.
     *
     * @param out       the Receiver to which the node should be copied
     * @param copyOptions a selection of the copy options
     * @param location  identifies the location of the instruction
     *                  that requested this copy
     */

    public void copy(final Receiver out, final int copyOptions, final Location location) throws XPathException {
        Navigator.copy(this, out, copyOptions, location);
    }

    /**
     * Get all namespace declarations and undeclarations defined on this node.
     *
     * @param buffer If this is non-null, and the result array fits in this buffer, then the result
     *               may overwrite the contents of this array, to avoid the cost of allocating a new array on the heap.
     * @return always null
     */

    public
    /*@Nullable*/
    NamespaceBinding[] getDeclaredNamespaces(/*@Nullable*/ NamespaceBinding[] buffer) {
        // No namespaces are declared at this level, and the buffer is ignored.
        return null;
    }

    /**
     * Return the string value of the node. The interpretation of this depends on the type
     * of node. For an element it is the accumulated character content of the element,
     * including descendant elements.
     *
     * @return the string value of the node
     */

    /*@NotNull*/
    public CharSequence getStringValueCS() {
        // Unlike getStringValue there is no check here, so the string value must already be set.
        return stringValue.toString();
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

    @Override
    public boolean isStreamed() {
        return true;
    }

    /**
     * Ignored, because the system ID is always taken from the root document node.
     */
    public void setSystemId(String systemId) {}
}
