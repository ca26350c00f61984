/*
 * Compares the atomized grouping key of each item with the key of the item before it, value by
 * value under the codepoint collation. It reports a new group whenever the two keys differ.
 */
package com.welromex.ee.stream.adjunct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.trans.XPathException;

/**
 * For group-adjacent: a group begins where the grouping key differs from that of the item
 * before.
 */
public class GroupAdjacentTester extends GroupBoundaryTester {

    private final ForEachGroup instruction;
    private final XPathContext context;
    private final GenericAtomicComparer comparer;
    private AtomicSequence currentKey;

    public GroupAdjacentTester(ForEachGroup instruction, XPathContext populationContext) {
        this.instruction = instruction;
        this.context = populationContext;
        comparer = new GenericAtomicComparer(CodepointCollator.getInstance(), populationContext);
    }

    public boolean notifyItem() throws XPathException {
        // The key is evaluated in the population context, so the caller must set the current item
        // there before each call.
        AtomicSequence key = instruction.getGroupingKey().evaluateItem(context).atomize();
        // currentKey is null only before the first item, so the first item always starts a group.
        // Keys of different length, such as (1,2) against (1), always count as different.
        boolean same = currentKey != null && currentKey.getLength() == key.getLength();
        for (int i = 0; same && i < key.getLength(); i++) {
            same = comparer.comparesEqual(currentKey.itemAt(i), key.itemAt(i));
        }
        // The key is stored even when it is equal, so each item is compared with its immediate
        // predecessor.
        currentKey = key;
        return !same;
    }

    public AtomicSequence getCurrentGroupingKey() {
        return currentKey;
    }
}
