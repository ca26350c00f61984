/*
 * Yields the attribute nodes of a fleeting element that pass a node test, wrapping each inspected
 * attribute from the collection as a new FleetingNode. The next result is always computed in
 * advance, so hasNext() is just a null check and the iterator reports LOOKAHEAD.
 */
package com.welromex.ee.stream.om;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIteratorImpl;
import net.sf.saxon.tree.iter.LookaheadIterator;
import net.sf.saxon.type.Type;

/**
 * Class AttributeIterator
 * <p/>
 * Iterates over the attribute axis to find all the node that match a given NodeTest and FingerPrint
 */

final class AttributeIterator extends AxisIteratorImpl implements LookaheadIterator {

    private FleetingElementNode element;
    private AttributeCollection attributes;
    private NodeTest nodeTest;
    private FleetingNode next;
    private int index;
    private int length;

    public AttributeIterator(FleetingElementNode element,
                             AttributeCollection attributes, NodeTest nodeTest) {
        this.nodeTest = nodeTest;

        if (element.getNodeKind() == Type.ELEMENT) {
            this.element = element;
            this.attributes = attributes;
            index = 0;
            if (nodeTest instanceof NameTest) {
                index = attributes.getIndexByFingerprint(((NameTest) nodeTest).getFingerprint());
                if (index < 0) {
                    next = null;
                } else {
                    next = makeAttributeNode(element, attributes, index);
                    // A name test can match at most one attribute, so the match is found directly
                    // by fingerprint. Index and length are then both 0, leaving advance() nothing
                    // to scan: the first next() returns the match and the following one returns
                    // null.
                    index = 0;
                    length = 0;
                }
            } else {
                index = 0;
                length = attributes.getLength();
                advance();
            }
        } else {
            // A node that is not an element gets an empty iterator.
            next = null;
            index = 0;
            length = 0;
        }
    }

    public boolean hasNext() {
        return next != null;
    }

    public NodeInfo next() {
        if (next == null) {
            return null;
        }
        NodeInfo current = next;
        advance();
        return current;
    }

    private void advance() {
        // Example: attributes a, b, c where only c matches. This loop builds nodes for a and b and
        // rejects them, then stops with next holding c and index at 3. On the following call index
        // equals length, so next becomes null.
        do {
            if (index >= length) {
                next = null;
                return;
            }
            next = makeAttributeNode(element, attributes, index);
            index++;
        } while (!nodeTest.matchesNode(next));
    }

    public int getProperties() {
        return LOOKAHEAD;
    }

    private static FleetingNode makeAttributeNode(FleetingElementNode element, AttributeCollection attributes, int index) {
        // setParent allocates a node number from the element's document, so every attribute node
        // built here, whether it matches or not, consumes one number.
        FleetingNode attr = new FleetingNode();
        attr.setParent(element);
        attr.setNodeKind(Type.ATTRIBUTE);
        attr.setNodeName(attributes.getNodeName(index));
        attr.setTypeAnnotation(attributes.getTypeAnnotation(index));
        attr.setStringValue(attributes.getValue(index));
        return attr;
    }


}
