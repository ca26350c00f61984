/* Stand-in for the host engine's AbsolutePath: the path of a node from its root, as text. */
package net.sf.saxon.om;

public class AbsolutePath {

    private String path;

    public AbsolutePath(String path) {
        this.path = path;
    }

    public void appendAttributeName(NodeName attName) {
        path = path + "/@" + attName.getDisplayName();
    }

    @Override
    public String toString() {
        return path;
    }
}
