package com.welromex.ee.domino;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIteratorImpl;
import net.sf.saxon.z.IntPredicate;

/**
 * Enumerate the preceding-sibling axis of a Domino node
 */

final class PrecedingSiblingIterator extends AxisIteratorImpl  {

    private DominoTree tree;
    private DominoNode startNode;
    private int nextNodeNr;
    private NodeTest test;
    private DominoNode parentNode;
    private final IntPredicate matcher;

    PrecedingSiblingIterator(DominoTree doc, DominoNode node, NodeTest nodeTest) {
        tree = doc;
        // The prior index is built here because next() reads tree.prior, which is not
        // available until this has been called.
        tree.ensurePriorIndex();
        test = nodeTest;
        matcher = nodeTest.getMatcher(doc);
        startNode = node;
        nextNodeNr = node.getNodeNr();
        parentNode = node.getParent();
    }

    public NodeInfo next() {
        // Once the chain has run out, nextNodeNr stays negative, so later calls return null
        // without indexing the array again.
        if (nextNodeNr < 0) return null;
        while (true) {
            nextNodeNr = tree.prior[nextNodeNr];
            if (nextNodeNr < 0) {
                return null;
            }
            if (matcher.matches(nextNodeNr)) {
                DominoNode next = tree.getNode(nextNodeNr);
                // Every preceding sibling shares the start node's parent, so it is set directly
                // rather than looked up.
                next.setParentNode(parentNode);
                return next;
            }
        }
    }

}
