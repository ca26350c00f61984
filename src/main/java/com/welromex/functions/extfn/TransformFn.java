/*
 * Runs a compiled stylesheet over a source node and returns the resulting tree. call unwraps the
 * stylesheet from an object value and, when a third argument is present, collects stylesheet
 * parameters through getParameters. The transformation writes into a TinyBuilder, whose root
 * becomes the result.
 */
package com.welromex.functions.extfn;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.QNameValue;

/**
 * Implements transform(): runs a stylesheet compiled by compile-stylesheet() on the source node,
 * with the stylesheet parameters of the third argument, and returns the result document.
 */
public class TransformFn extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // The first argument must hold an ObjectValue wrapping a PreparedStylesheet; anything else
        // fails with a ClassCastException.
        PreparedStylesheet stylesheet = (PreparedStylesheet) ((ObjectValue<?>) arguments[0].head()).getObject();
        NodeInfo source = (NodeInfo) arguments[1].head();
        TinyBuilder builder = new TinyBuilder(context.getController().makePipelineConfiguration());
        // The builder is opened before the transformation writes into it, and its current root
        // afterwards is the document returned.
        builder.open();
        stylesheet.transform(source,
                arguments.length > 2 ? getParameters(arguments[2]) : Collections.emptyMap(), builder);
        return builder.getCurrentRoot();
    }

    /**
     * The parameters given by a sequence: a node gives one, named by the node, with the node's
     * atomized value; a map gives one for each entry, named by its key (a QName, or a string for a
     * name in no namespace).
     */
    static Map<StructuredQName, Sequence> getParameters(Sequence params) throws XPathException {
        Map<StructuredQName, Sequence> result = new HashMap<>();
        SequenceIterator iter = params.iterate();
        for (Item item; (item = iter.next()) != null; ) {
            if (item instanceof NodeInfo) {
                NodeInfo node = (NodeInfo) item;
                // A node named p:x in URI u with content 5 gives the parameter {u}x with its
                // atomized value 5. A later item with the same name replaces an earlier one, since
                // the map keeps one value per name.
                result.put(new StructuredQName(node.getPrefix(), node.getURI(), node.getLocalPart()), node.atomize());
            } else if (item instanceof MapItem) {
                for (KeyValuePair pair : (MapItem) item) {
                    // A QName key keeps its own prefix and URI, while a string key such as 'size'
                    // gives a name with an empty prefix and namespace.
                    result.put(pair.key instanceof QNameValue ? ((QNameValue) pair.key).getStructuredQName()
                            : new StructuredQName("", "", pair.key.getStringValue()), pair.value);
                }
            } else {
                // Any other item, such as a plain string, is a type error. An empty sequence gives
                // no parameters at all.
                throw new XPathException("A parameter must be given by a node or a map", "XPTY0004");
            }
        }
        return result;
    }
}
