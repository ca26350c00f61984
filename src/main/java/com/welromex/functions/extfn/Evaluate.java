/*
 * Compiles XPath text into a PreparedExpression and evaluates it, with nine variables $p1 to $p9
 * declared on every compile so up to nine values can be bound. prepare() builds a fresh evaluator
 * and static context each time, declaring the namespaces and base URI before compiling.
 * PreparedExpression.evaluate then binds the variables by position and materializes the result.
 * call() uses the function call's own namespaces and base URI, while getNamespaces supplies the
 * in-scope namespaces of a node for EvaluateNode, ExpressionFn and ParseXPath.
 */
package com.welromex.functions.extfn;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;

/**
 * Implements evaluate(): compiles the XPath expression given as a string, with the namespaces and
 * static base URI of the call, and evaluates it with the context item of the call. The arguments
 * after the first are the values of the variables $p1 to $p9 of the expression.
 */
public class Evaluate extends SystemFunction {

    /**
     * An XPath expression compiled by expression() or evaluate(), with its variables $p1 to $p9.
     */
    public static class PreparedExpression {

        private final XPathExpression expression;
        /**
         * Always nine entries, where entry i is $p(i+1); evaluate() relies on this order when
         * binding arguments.
         */
        private final XPathVariable[] variables;

        public PreparedExpression(XPathExpression expression, XPathVariable[] variables) {
            this.expression = expression;
            this.variables = variables;
        }

        /**
         * Evaluate the expression with the given context item (null for none), binding $p1, $p2 ...
         * to the arguments from firstParam on, and $pN to the empty sequence where no argument is given.
         */
        public Sequence evaluate(Item contextItem, Sequence[] arguments, int firstParam) throws XPathException {
            XPathDynamicContext dynamicContext = expression.createDynamicContext(contextItem);
            // Every variable is bound on each call, and unsupplied ones get the empty sequence;
            // for arguments (expr, a, b) and firstParam 1, $p1 is a, $p2 is b and $p3 to $p9 are
            // empty. Arguments beyond the ninth variable are ignored.
            for (int i = 0; i < variables.length; i++) {
                int a = firstParam + i;
                dynamicContext.setVariable(variables[i], a < arguments.length ? arguments[a] : EmptySequence.getInstance());
            }
            // The iterator is drained into a sequence here, so the whole result is computed before
            // returning.
            return SequenceExtent.makeSequenceExtent(expression.iterate(dynamicContext));
        }
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        RetainedStaticContext rsc = getRetainedStaticContext();
        PreparedExpression expr = prepare(context.getConfiguration(), arguments[0].head().getStringValue(),
                rsc == null ? Collections.emptyMap() : rsc.getNamespaces(), getStaticBaseURIString());
        return expr.evaluate(context.getContextItem(), arguments, 1);
    }

    /**
     * Compile an expression with the given namespaces (prefix to URI) and base URI, declaring the
     * variables $p1 to $p9.
     */
    static PreparedExpression prepare(Configuration config, String text, Map<String, String> namespaces,
                                      String baseURI) throws XPathException {
        XPathEvaluator evaluator = new XPathEvaluator(config);
        IndependentContext env = evaluator.getStaticContext();
        env.setBaseURI(baseURI);
        // Namespaces must be declared before createExpression, since prefixes are resolved when
        // the text is compiled.
        namespaces.forEach(env::declareNamespace);
        XPathVariable[] variables = new XPathVariable[9];
        for (int i = 0; i < variables.length; i++) {
            // Declared with no namespace and in this order, so variables[0] is $p1 and
            // variables[8] is $p9.
            variables[i] = env.declareVariable("", "p" + (i + 1));
        }
        return new PreparedExpression(evaluator.createExpression(text), variables);
    }

    /**
     * The in-scope namespaces of an element, or of the parent element of another node.
     */
    static Map<String, String> getNamespaces(NodeInfo node) {
        Map<String, String> namespaces = new HashMap<>();
        // An attribute, text or other non-element node uses its parent element; a document node,
        // or a node whose parent is not an element, yields an empty map.
        NodeInfo element = node.getNodeKind() == Type.ELEMENT ? node : node.getParent();
        if (element != null && element.getNodeKind() == Type.ELEMENT) {
            AxisIterator iter = element.iterateAxis(AxisInfo.NAMESPACE);
            for (NodeInfo ns; (ns = iter.next()) != null; ) {
                // A namespace node's local part is its prefix, empty for the default namespace,
                // and its string value is the URI.
                namespaces.put(ns.getLocalPart(), ns.getStringValue());
            }
        }
        return namespaces;
    }
}
