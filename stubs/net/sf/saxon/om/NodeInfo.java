/* Stand-in for the host engine's NodeInfo, with only the members this project calls. */
package net.sf.saxon.om;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.SchemaType;

public interface NodeInfo extends Item, Location {

    TreeInfo getTreeInfo();

    Configuration getConfiguration();

    int getNodeKind();

    boolean isSameNodeInfo(NodeInfo other);

    String getSystemId();

    String getBaseURI();

    default String getPublicId() {
        return null;
    }

    default int getLineNumber() {
        return -1;
    }

    default int getColumnNumber() {
        return -1;
    }

    default Location saveLocation() {
        return this;
    }

    int compareOrder(NodeInfo other);

    /** The relation of this node to another, as the axis from the other node that reaches this one reversed. */
    default int comparePosition(NodeInfo other) {
        if (isSameNodeInfo(other)) {
            return AxisInfo.SELF;
        }
        for (NodeInfo a = other.getParent(); a != null; a = a.getParent()) {
            if (isSameNodeInfo(a)) {
                return AxisInfo.ANCESTOR;
            }
        }
        for (NodeInfo a = getParent(); a != null; a = a.getParent()) {
            if (a.isSameNodeInfo(other)) {
                return AxisInfo.DESCENDANT;
            }
        }
        return compareOrder(other) < 0 ? AxisInfo.PRECEDING : AxisInfo.FOLLOWING;
    }

    int getFingerprint();

    boolean hasFingerprint();

    String getLocalPart();

    String getURI();

    String getDisplayName();

    String getPrefix();

    SchemaType getSchemaType();

    NodeInfo getParent();

    NodeInfo getRoot();

    boolean hasChildNodes();

    AxisIterator iterateAxis(byte axisNumber);

    AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest);

    String getAttributeValue(String uri, String local);

    void generateId(FastStringBuffer buffer);

    void copy(Receiver out, int copyOptions, Location locationId) throws XPathException;

    NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer);

    boolean isId();

    boolean isIdref();

    boolean isNilled();
}
