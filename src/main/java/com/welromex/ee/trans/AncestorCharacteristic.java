/*
 * Decides whether the context node sits under a node that matches a pattern. With isParent it
 * tests only the parent; otherwise it tests the node itself and then each ancestor in turn. A
 * context item that is not a node gives false. Two instances are equal when both pattern and flag
 * agree, so they can act as one hash key.
 */
package com.welromex.ee.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

public class AncestorCharacteristic extends Characteristic<Boolean> {
    private Pattern pattern;
    private boolean isParent;

    public AncestorCharacteristic(Pattern pattern, boolean isParent) {
        this.pattern = pattern;
        this.isParent = isParent;
    }

    @Override
    public Boolean evaluate(XPathContext context) throws XPathException {
        Item item = context.getContextItem();
        if (!(item instanceof NodeInfo)) {
            return false;
        }
        if (isParent) {
            return pattern.matches(((NodeInfo) item).getParent(), context);
        } else {
            // The walk starts at the node itself, so a node that matches the pattern counts as its
            // own ancestor here.
            NodeInfo ancestor = (NodeInfo)item;
            while (ancestor != null) {
                if (pattern.matches(ancestor, context)) {
                    return true;
                } else {
                    ancestor = ancestor.getParent();
                }
            }
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Different constants for the two modes give the parent test and the ancestor test on the
        // same pattern different hash codes.
        return pattern.hashCode() ^ (isParent ? 8484 : 7373);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AncestorCharacteristic &&
                pattern.equals(((AncestorCharacteristic) obj).pattern) &&
                isParent == ((AncestorCharacteristic) obj).isParent;
    }

    @Override
    public String toString() {
        return pattern.toString() + (isParent ? "/" : "//");
    }
}
