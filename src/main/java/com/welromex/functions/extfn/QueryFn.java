/*
 * Runs a query compiled by compile-query() and returns all its results at once; the compiled query
 * arrives wrapped in an ObjectValue.
 */
package com.welromex.functions.extfn;

import java.util.Collections;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * Implements query(): runs a query compiled by compile-query(), on the context item given by the
 * second argument, with the nodes of the third argument as external variables (see
 * {@link TransformFn#getParameters}).
 */
public class QueryFn extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item compiled = arguments[0].head();
        if (compiled == null) {
            return EmptySequence.getInstance();
        }
        XQueryExpression query = (XQueryExpression) ((ObjectValue<?>) compiled).getObject();
        // Without a second argument, or with an empty one, the query runs with no context item.
        Item contextItem = arguments.length > 1 ? arguments[1].head() : null;
        // External variables come from TransformFn.getParameters when a third argument is given;
        // otherwise none are bound.
        return SequenceExtent.makeSequenceExtent(query.iterator(contextItem,
                arguments.length > 2 ? TransformFn.getParameters(arguments[2]) : Collections.emptyMap(), context));
    }
}
