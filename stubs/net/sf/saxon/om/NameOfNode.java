/* Stand-in for the host engine's NameOfNode, with only the members this project calls. */
package net.sf.saxon.om;

public final class NameOfNode {

    private NameOfNode() {
    }

    public static NodeName makeName(NodeInfo node) {
        return new FingerprintedQName(node.getPrefix(), node.getURI(), node.getLocalPart());
    }
}
