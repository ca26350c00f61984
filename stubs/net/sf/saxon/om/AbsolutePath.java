/* Stand-in for the host engine's AbsolutePath: the path of a node from its root, as text. */
package net.sf.saxon.om;

import net.sf.saxon.tree.util.Navigator;

public class AbsolutePath {

    private String path;

    /** The path of a node, from its root. */
    public static AbsolutePath pathToNode(NodeInfo node) {
        return Navigator.getAbsolutePath(node);
    }

    public AbsolutePath(String path) {
        this.path = path;
    }

    public void appendAttributeName(NodeName attName) {
        path = path + "/@" + attName.getDisplayName();
    }

    /** The path; the stand-in's paths already use names as written. */
    public String getPathUsingUris() {
        // Saxon writes each step as Q{uri}local here, while this stub returns the same path that
        // toString gives.
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
