/* Stand-in for the host engine's NameTest, with only the members this project calls. */
package net.sf.saxon.pattern;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;

public class NameTest extends NodeTest implements QNameTest {

    private final int nodeKind;
    private final String uri;
    private final String localName;
    private final int fingerprint;

    public NameTest(int nodeKind, String uri, String localName, NamePool pool) {
        this.nodeKind = nodeKind;
        this.uri = uri;
        this.localName = localName;
        this.fingerprint = pool.allocateFingerprint(uri, localName);
    }

    public NameTest(int nodeKind, NodeName name, NamePool pool) {
        this(nodeKind, name.getURI(), name.getLocalPart(), pool);
    }

    public boolean matches(StructuredQName name) {
        return uri.equals(name.getURI()) && localName.equals(name.getLocalPart());
    }

    public boolean matchesNode(NodeInfo node) {
        return node.getNodeKind() == nodeKind && localName.equals(node.getLocalPart()) && uri.equals(node.getURI());
    }

    public int getPrimitiveType() {
        return nodeKind;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NameTest && ((NameTest) other).nodeKind == nodeKind && ((NameTest) other).fingerprint == fingerprint;
    }

    @Override
    public int hashCode() {
        return nodeKind << 20 ^ fingerprint;
    }

    public String getNamespaceURI() {
        return uri;
    }

    public String getLocalPart() {
        return localName;
    }
}
