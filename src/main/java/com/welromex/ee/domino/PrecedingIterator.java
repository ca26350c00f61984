package com.welromex.ee.domino;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIteratorImpl;
import net.sf.saxon.z.IntPredicate;

/**
 * Enumerate the preceding axis, optionally including ancestors, in reverse document order.
 */


final class PrecedingIterator extends AxisIteratorImpl {

    private DominoTree tree;
    private DominoNode startNode;
    private DominoNode current;
    private NodeTest test;

    /**
     * The nextAncestorDepth attribute is used to hold the depth (in the tree) of the next ancestor to be skipped
     * when ancestors are not included in the results.
     */
    private int nextAncestorDepth;
    private boolean includeAncestors;
    private final IntPredicate matcher;


    public PrecedingIterator(DominoTree doc, DominoNode node, NodeTest nodeTest, boolean includeAncestors) {
        this.includeAncestors = includeAncestors;
        test = nodeTest;
        tree = doc;
        startNode = node;
        current = startNode;
        // Depth of the start node's parent, the first ancestor to skip.
        nextAncestorDepth = doc.depth[node.getNodeNr()] - 1;
        matcher = nodeTest.getMatcher(doc);
    }

    /*@Nullable*/
    public NodeInfo next() {
        if (current == null) {
            return null;
        }

        int nextNodeNr = current.getNodeNr();
        do {
            if (includeAncestors) {

                // we're including all ancestors.

                if (tree.depth[nextNodeNr] == 0) {
                    current = null;
                    return null;
                }
                nextNodeNr--;
            } else {
                nextNodeNr--;
                // Walking backward, the first node met at nextAncestorDepth is the next ancestor,
                // so skip it and look for the one above. Reaching the depth-0 ancestor ends the
                // axis.
                while (nextAncestorDepth >= 0 && tree.depth[nextNodeNr] == nextAncestorDepth) {
                    // found an ancestor: move up one level in the set of ancestors
                    if (nextAncestorDepth-- <= 0) {
                        // we've reached the root: stop
                        current = null;
                        return null;
                    }
                    nextNodeNr--;
                }
            }

            if (matcher.matches(nextNodeNr)) {
                current = tree.getNode(nextNodeNr);
                return current;
            }
        } while (tree.depth[nextNodeNr] != 0);
        current = null;
        return null;


    }

}
