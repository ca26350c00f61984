/* Stand-in for the host engine's EmptySequence, with only the members this project calls. */
package net.sf.saxon.value;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.EmptyIterator;

public final class EmptySequence implements GroundedValue {

    private static final EmptySequence INSTANCE = new EmptySequence();

    private EmptySequence() {
    }

    public static EmptySequence getInstance() {
        return INSTANCE;
    }

    public Item head() {
        return null;
    }

    public SequenceIterator iterate() {
        return EmptyIterator.OfNodes.THE_INSTANCE;
    }

    public Item itemAt(int n) {
        return null;
    }

    public GroundedValue subsequence(int start, int length) {
        return this;
    }

    public int getLength() {
        return 0;
    }

    public CharSequence getStringValueCS() {
        return "";
    }

    public String getStringValue() {
        return "";
    }

    public boolean effectiveBooleanValue() {
        return false;
    }

    public GroundedValue reduce() {
        return this;
    }
}
