/*
 * Compiles an XPath string with a fresh evaluator on the caller's configuration. It hands the
 * internal expression tree to ParseXPath.exportTree, which builds the resulting document.
 * Namespaces and the base URI are set on the evaluator's static context first, since the
 * expression is resolved against them while it is compiled.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
 * Implements compile-XPath(): compiles an XPath expression and returns the compiled, type-checked and
 * optimized expression as a document of export elements. The second argument gives the namespaces
 * (see {@link ParseXPath#declareNamespaces}); the third is a map of options, of which "base-uri" sets
 * the static base URI (by default that of the call).
 */
public class CompileXPath extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        XPathEvaluator evaluator = new XPathEvaluator(context.getConfiguration());
        IndependentContext env = evaluator.getStaticContext();
        ParseXPath.declareNamespaces(env, arguments[1].head());
        MapItem options = (MapItem) arguments[2].head();
        // An empty options argument, or a map without a base-uri entry, falls back to the call's
        // static base URI. Otherwise the string value of the entry's first item is used.
        Sequence baseURI = options == null ? null : options.get(new StringValue("base-uri"));
        env.setBaseURI(baseURI == null ? getStaticBaseURIString() : baseURI.head().getStringValue());
        return ParseXPath.exportTree(
                (Expression) evaluator.createExpression(arguments[0].head().getStringValue()).getInternalExpression(),
                context);
    }
}
