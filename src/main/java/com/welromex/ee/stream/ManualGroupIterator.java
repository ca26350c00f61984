/*
 * Extends ManualIterator with a group and a grouping key that the caller sets by hand before the
 * action runs. Each call to iterateCurrentGroup starts a fresh ListIterator over the group list,
 * so current-group() can be read more than once.
 */
package com.welromex.ee.stream;

import java.util.List;

import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * A group iterator over a single group whose items and key are set by hand. It supplies
 * current-group() and current-grouping-key() to the action of a streamed for-each-group.
 */
public class ManualGroupIterator extends ManualIterator implements GroupIterator {

    private List<Item> currentGroup;
    /**
     * Null until setCurrentGroupingKey is called.
     */
    private AtomicSequence currentGroupingKey;

    public ManualGroupIterator(Item first, int position) {
        super(first, position);
    }

    public void setCurrentGroup(List<Item> group) {
        currentGroup = group;
    }

    public void setCurrentGroupingKey(AtomicSequence key) {
        currentGroupingKey = key;
    }

    public AtomicSequence getCurrentGroupingKey() {
        return currentGroupingKey;
    }

    public SequenceIterator iterateCurrentGroup() {
        return new ListIterator(currentGroup);
    }
}
