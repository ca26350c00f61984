/*
 * Walks either the children of a node or the siblings that follow it, using the tree's next array
 * of node numbers, and yields only nodes that the node test accepts. The constructor picks the
 * first candidate and records whether it must be skipped. next() then follows next links and
 * treats any link that points to a number lower than the current one as the end of the chain.
 * hasNext() repeats next()'s scan on a local copy, so it can look ahead without moving.
 */
package com.welromex.ee.domino;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIteratorImpl;
import net.sf.saxon.tree.iter.LookaheadIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.z.IntPredicate;

/**
 * Iterate over the children or following siblings of a node in the Domino data structure
 */
final class SiblingIterator extends AxisIteratorImpl implements LookaheadIterator {

    private DominoTree tree;
    private int nextNodeNr;
    private NodeTest test;
    private DominoNode startNode;
    private DominoNode parentNode;
    private boolean getChildren;
    private boolean needToAdvance = false;
    private final IntPredicate matcher;

    SiblingIterator(DominoTree tree, DominoNode node, NodeTest nodeTest, boolean getChildren) {
        this.tree = tree;
        test = nodeTest;
        matcher = nodeTest.getMatcher(tree);
        startNode = node;
        this.getChildren = getChildren;
        if (getChildren) {
            parentNode = node;
            // A first child directly follows its parent in node-number order, so the scan starts
            // at the parent's number plus one.
            nextNodeNr = node.getNodeNr() + 1;
        } else {
            parentNode = node.getParent();
            if (parentNode == null) {
                nextNodeNr = -1;
            } else {
                nextNodeNr = tree.next[node.getNodeNr()];
                // A next link lower than the start node's number is taken as the end of the
                // sibling chain, so the axis is empty.
                if (nextNodeNr < node.getNodeNr()) {
                    nextNodeNr = -1;            // may not be properly terminated
                }
            }
        }
        if (nextNodeNr >= 0 && nodeTest != null && !matcher.matches(nextNodeNr)) {
            needToAdvance = true;
        }
    }

    public NodeInfo next() {
        if (needToAdvance) {
            int thisNode = nextNodeNr;
            int[] tNext = tree.next;
            NodeTest nTest = test;
            if (nTest != null) {
                do {
                    nextNodeNr = tNext[nextNodeNr];
                } while (nextNodeNr >= thisNode && !matcher.matches(nextNodeNr));
            } else {
                do {
                    nextNodeNr = tNext[nextNodeNr];
                } while (tree.getNodeKind(nextNodeNr) == Type.PARENT_POINTER);
            }
            // Falling below the node just returned marks the end of the chain; resetting the flag
            // makes later calls return null at once.
            if (nextNodeNr < thisNode) {
                nextNodeNr = -1;
                needToAdvance = false;
                return null;
            }
        }
        if (nextNodeNr == -1) {
            return null;
        }
        // Set after every returned node, so the following call moves past it before testing again.
        needToAdvance = true;
        DominoNode nextNode = tree.getNode(nextNodeNr);
        nextNode.setParentNode(parentNode);
        return nextNode;
    }

    public boolean hasNext() {
        int n = nextNodeNr;
        if (needToAdvance) {
            NodeTest nTest = test;
            int[] tNext = tree.next;
            if (nTest != null) {
                do {
                    n = tNext[n];
                } while (n >= nextNodeNr && !matcher.matches(n));
            } else {
                do {
                    n = tNext[n];
                } while (tree.nodeKind[n] == Type.PARENT_POINTER);
            }
            if (n < nextNodeNr) {
                return false;
            }
        }
        return n != -1;
    }

    @Override
    public int getProperties() {
        return LOOKAHEAD;
    }

}
