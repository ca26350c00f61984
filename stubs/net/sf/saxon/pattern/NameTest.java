/* Stand-in for the host engine's NameTest, with only the members this project calls. */
package net.sf.saxon.pattern;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;

public class NameTest extends NodeTest {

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

    public boolean matchesNode(NodeInfo node) {
        return node.getNodeKind() == nodeKind && localName.equals(node.getLocalPart()) && uri.equals(node.getURI());
    }

    public int getPrimitiveType() {
        return nodeKind;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public String getNamespaceURI() {
        return uri;
    }

    public String getLocalPart() {
        return localName;
    }
}
