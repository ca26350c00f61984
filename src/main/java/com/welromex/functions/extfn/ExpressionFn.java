/*
 * Compiles XPath text once and wraps the PreparedExpression in an ObjectValue, which eval() later
 * unwraps and runs with its own context item and variable values.
 */
package com.welromex.functions.extfn;

import java.util.Collections;
import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

/**
 * Implements expression(): compiles the XPath expression given as a string, for later evaluation by
 * eval(). Its prefixes are those in scope on the element of the second argument, or else those of
 * the call.
 */
public class ExpressionFn extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        RetainedStaticContext rsc = getRetainedStaticContext();
        // A second argument takes precedence over the call's own namespaces, so the prefixes can
        // come from the element that held the text; the base URI always comes from the call.
        Map<String, String> namespaces = arguments.length > 1 ? Evaluate.getNamespaces((NodeInfo) arguments[1].head())
                : rsc == null ? Collections.emptyMap() : rsc.getNamespaces();
        return new ObjectValue<>(Evaluate.prepare(context.getConfiguration(), arguments[0].head().getStringValue(),
                namespaces, getStaticBaseURIString()));
    }
}
