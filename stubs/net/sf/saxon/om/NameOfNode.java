/* Stand-in for the host engine's NameOfNode, with only the members this project calls. */
package net.sf.saxon.om;

public final class NameOfNode {

    private NameOfNode() {
    }

    /** The name of a node, as a NodeName equal to any other NodeName with its URI and local part. */
    public static NodeName makeName(NodeInfo node) {
        return new FingerprintedQName(node.getPrefix(), node.getURI(), node.getLocalPart());
    }
}
