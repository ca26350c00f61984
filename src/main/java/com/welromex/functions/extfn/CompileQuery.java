/*
 * Compiles query text with a new static query context built on the caller's configuration, and
 * returns the compiled query wrapped as one item.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

/**
 * Implements compile-query(): compiles the text of a query, with the static base URI of the call,
 * for later runs by query().
 */
public class CompileQuery extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        StaticQueryContext env = new StaticQueryContext(context.getConfiguration());
        // With the calling expression's static base URI, relative URIs in the query resolve as
        // they would in the caller.
        env.setBaseURI(getStaticBaseURIString());
        return new ObjectValue<>(env.compileQuery(arguments[0].head().getStringValue()));
    }
}
