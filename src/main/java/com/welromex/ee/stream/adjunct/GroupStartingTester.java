/*
 * Tests each item against the pattern in the population context, whose context item the caller
 * must set first.
 */
package com.welromex.ee.stream.adjunct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * For group-starting-with: a group begins with each item that the pattern matches.
 */
public class GroupStartingTester extends GroupBoundaryTester {

    private final Pattern pattern;
    private final XPathContext context;
    private boolean first = true;

    public GroupStartingTester(ForEachGroup instruction, XPathContext populationContext) {
        this.pattern = (Pattern) instruction.getGroupingKey();
        this.context = populationContext;
    }

    public boolean notifyItem() throws XPathException {
        // Because first short-circuits, the first item starts a group without being tested. For
        // items A, B (matches), C, groups start at A and at B.
        boolean start = first || pattern.matches(context.getContextItem(), context);
        first = false;
        return start;
    }
}
