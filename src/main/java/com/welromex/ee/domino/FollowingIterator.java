/*
 * Iterates a Domino node's following axis in document order, or the following axis plus the node's
 * descendants when includeDescendants is set, relying on node numbers matching document order. The
 * first call finds where to start, and each later call resumes the scan at the node after the last
 * one returned. The scan stops at the first depth-0 node.
 */
package com.welromex.ee.domino;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIteratorImpl;
import net.sf.saxon.z.IntPredicate;

final class FollowingIterator extends AxisIteratorImpl {

    private DominoTree tree;
    private DominoNode startNode;
    private NodeInfo current;
    private NodeTest test;
    private boolean includeDescendants;

    int position = 0;
    private final IntPredicate matcher;

    public FollowingIterator(DominoTree doc, DominoNode node, NodeTest nodeTest, boolean includeDescendants) {
        tree = doc;
        test = nodeTest;
        startNode = node;
        this.includeDescendants = includeDescendants;
        matcher = nodeTest.getMatcher(doc);
    }

    /*@Nullable*/
    public NodeInfo next() {
        int nodeNr;
        if (position > 0) {
            assert current != null;
            nodeNr = ((DominoNode)current).getNodeNr() + 1;
        } else if (position < 0) {
            return null;
        } else {
            nodeNr = startNode.getNodeNr();
            if (!includeDescendants) {
                // A next entry above nodeNr is a following sibling and one below it is the parent.
                // For example, node 5 with next 2 climbs to node 2, and next[2] = 9 starts the
                // scan at 9, skipping node 5's descendants.
                while (true) {
                    int nextSib = tree.next[nodeNr];
                    if (nextSib > nodeNr) {
                        nodeNr = nextSib;
                        break;
                    } else if (tree.depth[nextSib] == 0) {
                        current = null;
                        position = -1;
                        return null;
                    } else {
                        nodeNr = nextSib;
                    }
                }
            } else {
                nodeNr++;
            }
        }

        while (true) {
            if (tree.depth[nodeNr] == 0) {
                current = null;
                position = -1;
                return null;
            }
            if (matcher.matches(nodeNr)) {
                position++;
                current = tree.getNode(nodeNr);
                return current;
            }
            nodeNr++;
        }

    }

}
