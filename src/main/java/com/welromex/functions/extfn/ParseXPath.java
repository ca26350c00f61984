/*
 * Parses XPath text in a fresh static context that carries the call's base URI and the requested
 * namespaces, then exports the raw expression tree into a new tiny-tree document. No type checking
 * or optimization is applied, so the tree reflects the text as written.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;

/**
 * Implements parse-XPath(): parses an XPath expression and returns its tree, as it stands before
 * type checking and optimization, as a document of export elements. The second argument is the
 * XPath version ("3.1" when empty); the third gives the namespaces, as described at
 * {@link #declareNamespaces}.
 */
public class ParseXPath extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        IndependentContext env = new XPathEvaluator(context.getConfiguration()).getStaticContext();
        env.setBaseURI(getStaticBaseURIString());
        // Namespaces are declared before parsing, since prefixes are resolved while the expression
        // is parsed.
        declareNamespaces(env, arguments[2].head());
        XPathParser parser = new XPathParser();
        Item version = arguments[1].head();
        if (version != null) {
            // The version becomes a language level by scaling: "3.1" gives 31 and "2.0" gives 20,
            // and rounding absorbs any inexactness in the double multiplication.
            parser.setLanguageLevel((int) Math.round(Double.parseDouble(version.getStringValue()) * 10));
        }
        return exportTree(parser.parse(arguments[0].head().getStringValue(), env), context);
    }

    /**
     * Declare the namespaces given by an item: those in scope on an element, or the entries of a map
     * from prefix to URI. An empty argument declares none.
     */
    static void declareNamespaces(IndependentContext env, Item namespaces) throws XPathException {
        if (namespaces instanceof NodeInfo) {
            // A node supplies the namespaces in scope on it, or on its parent element.
            Evaluate.getNamespaces((NodeInfo) namespaces).forEach(env::declareNamespace);
        } else if (namespaces instanceof MapItem) {
            for (KeyValuePair pair : (MapItem) namespaces) {
                // Each map entry declares its key as the prefix and the first item of its value as
                // the URI.
                env.declareNamespace(pair.key.getStringValue(), pair.value.head().getStringValue());
            }
        } else if (namespaces != null) {
            // Any other item, such as a string, is rejected as XPTY0004.
            throw new XPathException("The namespaces must be given by a node or a map", "XPTY0004");
        }
    }

    /**
     * The export of an expression, as a document.
     */
    static NodeInfo exportTree(Expression exp, XPathContext context) throws XPathException {
        TinyBuilder builder = new TinyBuilder(context.getController().makePipelineConfiguration());
        // open, startDocument, export and endDocument must run in this order so that the exported
        // elements become children of one document node.
        builder.open();
        builder.startDocument(0);
        exp.export(new ExpressionPresenter(builder));
        builder.endDocument();
        return builder.getCurrentRoot();
    }
}
