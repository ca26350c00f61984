/*
 * Turns the whole argument sequence into one item, an ObjectValue holding the sequence, so that
 * (1, 2, 3) becomes a single item rather than three.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * Implements array-member(): wraps a whole sequence as one item, so that it can stand as a single
 * member where each item would otherwise be a member of its own.
 */
public class ArrayMember extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // The argument is read fully into an extent here, so the wrapped value no longer depends
        // on the iterator.
        return new ObjectValue<>(SequenceExtent.makeSequenceExtent(arguments[0].iterate()));
    }
}
