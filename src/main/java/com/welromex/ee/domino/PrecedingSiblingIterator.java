package com.welromex.ee.domino;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIteratorImpl;
import net.sf.saxon.z.IntPredicate;

/**
 * Enumerate the preceding-sibling axis of a Domino node
 */

final class PrecedingSiblingIterator extends AxisIteratorImpl  {

    private DominoTree document;
    private DominoNode startNode;
    private int nextNodeNr;
    private NodeTest test;
    private DominoNode parentNode;
    private final IntPredicate matcher;

    PrecedingSiblingIterator(DominoTree doc, DominoNode node, NodeTest nodeTest) {
        document = doc;
        // The prior index is built here because next() reads document.prior, which is not
        // available until this has been called.
        document.ensurePriorIndex();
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
            nextNodeNr = document.prior[nextNodeNr];
            if (nextNodeNr < 0) {
                return null;
            }
            if (matcher.matches(nextNodeNr)) {
                DominoNode next = document.getNode(nextNodeNr);
                // Every preceding sibling shares the start node's parent, so it is set directly
                // rather than looked up.
                next.setParentNode(parentNode);
                return next;
            }
        }
    }

}
