/*
 * Turns each annotation of a function item into a map with a QName under "name" and the parameter
 * values under "params", returning the maps in the order the function reports them; a function
 * without annotations yields the empty sequence.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.query.Annotation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Implements function-annotations(): the annotations of a function item, one map for each, holding
 * the annotation's name under "name" and its parameters under "params".
 */
public class FunctionAnnotations extends SystemFunction {

    /**
     * The type of each map in the result.
     */
    public static final MapType RETURN_TYPE = new MapType(BuiltInAtomicType.STRING, SequenceType.ANY_SEQUENCE);

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        List<Item> result = new ArrayList<>();
        for (Annotation a : ((Function) arguments[0].head()).getAnnotations()) {
            HashTrieMap map = new HashTrieMap();
            // The name is stored as an xs:QName value rather than as a string.
            map.initialPut(new StringValue("name"), new QNameValue(a.getAnnotationQName(), BuiltInAtomicType.QNAME));
            // params holds the annotation's parameter values as one sequence, which may be empty.
            map.initialPut(new StringValue("params"), new SequenceExtent(a.getAnnotationParameters()));
            result.add(map);
        }
        return new SequenceExtent(result);
    }
}
