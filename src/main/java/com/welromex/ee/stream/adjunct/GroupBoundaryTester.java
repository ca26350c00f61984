package com.welromex.ee.stream.adjunct;

import net.sf.saxon.trans.XPathException;

/**
 * Finds where the groups of xsl:for-each-group begin as the population passes, one item at a
 * time, as the context item of the population context.
 */
public abstract class GroupBoundaryTester {

    /**
     * @return true if the current item starts a new group; always true for the first item
     */
    public abstract boolean notifyItem() throws XPathException;
}
