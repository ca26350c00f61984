/*
 * Defines a property of the matched item that several rule preconditions can share; the mode keeps
 * one instance per distinct value and assigns it a slot number that selects where its result is
 * cached.
 */
package com.welromex.ee.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * A property of the item being matched, such as the tokens of its string value, that the
 * preconditions of several rules may test. It is computed at most once per item and kept in a
 * slot of the PreconditionMatcher. Equal characteristics are shared, so subclasses define equals
 * and hashCode.
 *
 * @param <T> the type of the computed value
 */
public abstract class Characteristic<T> {

    /**
     * Stays 0, the int default, until setSlotNumber is called.
     */
    private int slotNumber;

    public int getSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    /**
     * Compute the value for the context item of the given context
     */
    public abstract T evaluate(XPathContext context) throws XPathException;
}
