/* Stand-in for the host engine's PathMap: types only, as this project never calls them. */
package net.sf.saxon.expr.parser;

public class PathMap {

    public static class PathMapNodeSet {
    }
}
