/*
 * Evaluates the text held by a node as XPath, taking its prefixes from the node's element and its
 * base URI from the node, and using the node as the context item; arguments 1 onward bind $p1 to
 * $p9.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;

/**
 * Implements evaluate-node(): evaluates the string value of a node as an XPath expression, with the
 * namespaces in scope on the node and its base URI, and the node itself as the context item.
 */
public class EvaluateNode extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        NodeInfo node = (NodeInfo) arguments[0].head();
        // An empty argument returns the empty sequence without compiling anything.
        if (node == null) {
            return EmptySequence.getInstance();
        }
        return Evaluate.prepare(context.getConfiguration(), node.getStringValue(), Evaluate.getNamespaces(node),
                node.getBaseURI()).evaluate(node, arguments, 1);
    }
}
