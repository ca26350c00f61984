/* Stand-in for the host engine's Orphan: a node with no parent and no children, such as a lone attribute. */
package net.sf.saxon.tree.util;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AbstractItem;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.UntypedAtomicValue;

public class Orphan extends AbstractItem implements NodeInfo {

    private final Configuration config;
    private int kind;
    private NodeName name;
    private CharSequence stringValue = "";
    private SchemaType typeAnnotation;

    public Orphan(Configuration config) {
        this.config = config;
    }

    public void setNodeKind(int kind) {
        this.kind = kind;
    }

    public void setNodeName(NodeName name) {
        this.name = name;
    }

    public void setStringValue(CharSequence value) {
        this.stringValue = value;
    }

    public void setTypeAnnotation(SchemaType type) {
        this.typeAnnotation = type;
    }

    /**
     * Gives null, where Saxon's Orphan gives a tree-info object whose root is this node.
     */
    public TreeInfo getTreeInfo() {
        return null;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public int getNodeKind() {
        return kind;
    }

    public boolean isSameNodeInfo(NodeInfo other) {
        return other == this;
    }

    public String getSystemId() {
        return null;
    }

    public String getBaseURI() {
        return null;
    }

    public int compareOrder(NodeInfo other) {
        return other == this ? 0 : Integer.compare(hashCode(), other.hashCode());
    }

    public int getFingerprint() {
        return name == null ? -1 : name.obtainFingerprint(config.getNamePool());
    }

    public boolean hasFingerprint() {
        return true;
    }

    public String getLocalPart() {
        return name == null ? "" : name.getLocalPart();
    }

    public String getURI() {
        return name == null ? "" : name.getURI();
    }

    public String getDisplayName() {
        return name == null ? "" : name.getDisplayName();
    }

    public String getPrefix() {
        return name == null ? "" : name.getPrefix();
    }

    /**
     * An unset annotation gives null here, whereas Saxon reports xs:untyped for an element and
     * xs:untypedAtomic for an attribute.
     */
    public SchemaType getSchemaType() {
        return typeAnnotation;
    }

    public NodeInfo getParent() {
        return null;
    }

    public NodeInfo getRoot() {
        return this;
    }

    public boolean hasChildNodes() {
        return false;
    }

    public AxisIterator iterateAxis(byte axisNumber) {
        return iterateAxis(axisNumber, AnyNodeTest.getInstance());
    }

    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        return axisNumber == AxisInfo.SELF || axisNumber == AxisInfo.ANCESTOR_OR_SELF
                || axisNumber == AxisInfo.DESCENDANT_OR_SELF ? Navigator.filteredSingleton(this, nodeTest)
                : EmptyIterator.OfNodes.THE_INSTANCE;
    }

    public String getAttributeValue(String uri, String local) {
        return null;
    }

    public void generateId(FastStringBuffer buffer) {
        buffer.append('o').append(Integer.toString(System.identityHashCode(this)));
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
        return stringValue;
    }

    public String getStringValue() {
        return stringValue.toString();
    }

    public AtomicSequence atomize() throws XPathException {
        return typeAnnotation == null ? new UntypedAtomicValue(stringValue) : typeAnnotation.atomize(this);
    }
}
