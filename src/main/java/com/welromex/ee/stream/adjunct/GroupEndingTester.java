/*
 * Remembers whether the previous item matched the pattern, and reports the item after a match, and
 * the very first item, as group starts.
 */
package com.welromex.ee.stream.adjunct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * For group-ending-with: a group begins after each item that the pattern matches.
 */
public class GroupEndingTester extends GroupBoundaryTester {

    private final Pattern pattern;
    private final XPathContext context;
    private boolean first = true;
    private boolean previousMatched;

    public GroupEndingTester(ForEachGroup instruction, XPathContext populationContext) {
        this.pattern = (Pattern) instruction.getGroupingKey();
        this.context = populationContext;
    }

    public boolean notifyItem() throws XPathException {
        boolean start = first || previousMatched;
        first = false;
        // The match is recorded now but used on the next call; for items A, B (matches), C, groups
        // start at A and at C.
        previousMatched = pattern.matches(context.getContextItem(), context);
        return start;
    }
}
