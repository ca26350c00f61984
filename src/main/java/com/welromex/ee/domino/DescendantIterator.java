/*
 * Walks the descendants of one node in document order by stepping through consecutive node numbers
 * of the tree. The walk stops at the first node whose depth is not greater than the start node's
 * depth, or at the end of the depth array, either of which marks the end of the subtree. Each call
 * to next returns the next node the test's matcher accepts, or null once the walk has ended.
 */
package com.welromex.ee.domino;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIteratorImpl;
import net.sf.saxon.z.IntPredicate;

final class DescendantIterator extends AxisIteratorImpl
{
    private DominoTree tree;
    private DominoNode startNode;
    private int nextNodeNr;
    private int startDepth;
    private NodeTest test;
    private final IntPredicate matcher;

    DescendantIterator(DominoTree doc, DominoNode node, NodeTest nodeTest) {
        tree = doc;
        startNode = node;
        test = nodeTest;
        nextNodeNr = node.getNodeNr();
        startDepth = doc.depth[nextNodeNr];
        matcher = test.getMatcher(doc);
    }

    public NodeInfo next() {
        while (true) {
            nextNodeNr++;
            try {
                if (tree.depth[nextNodeNr] <= startDepth) {
                    nextNodeNr = -1;
                    return null;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                nextNodeNr = -1;
                return null;
            }
            if (matcher.matches(nextNodeNr)) {
                return tree.getNode(nextNodeNr);
            }
        }
    }
}
