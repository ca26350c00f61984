/*
 * Builds a map from each key value to the items that produced it. Every item is passed to the key
 * function, each returned value is atomized, and each atom files the item under that key. Keys
 * that are equal under XPath comparison with codepoint collation and the implicit timezone share
 * one entry.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;

/**
 * Implements index(): a map from each key to the items of the sequence that have it, in sequence
 * order. The keys of an item are the atomized result of calling the function of the second argument
 * on it.
 */
public class Index extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Function keyFunction = (Function) arguments[1].head();
        if (keyFunction == null) {
            // An empty key-function argument returns the empty sequence, not an empty map.
            return EmptySequence.getInstance();
        }
        // keys remembers the first atomic value seen for each match key, and that value becomes
        // the key in the result map.
        Map<AtomicMatchKey, AtomicValue> keys = new LinkedHashMap<>();
        Map<AtomicMatchKey, List<Item>> entries = new LinkedHashMap<>();
        SequenceIterator iter = arguments[0].iterate();
        for (Item item; (item = iter.next()) != null; ) {
            SequenceIterator values = keyFunction.call(context, new Sequence[]{item}).iterate();
            for (Item value; (value = values.next()) != null; ) {
                SequenceIterator atoms = value.atomize().iterate();
                for (Item a; (a = atoms.next()) != null; ) {
                    AtomicMatchKey k = ((AtomicValue) a).getXPathComparable(false, CodepointCollator.getInstance(),
                            context.getImplicitTimezone());
                    keys.putIfAbsent(k, (AtomicValue) a);
                    List<Item> list = entries.computeIfAbsent(k, x -> new ArrayList<>());
                    // An item already filed under this key is always the last element of its list,
                    // since items are processed in order; checking only the last element stops an
                    // item whose keys repeat, as with ("a", "a"), from appearing twice.
                    if (list.isEmpty() || list.get(list.size() - 1) != item) {
                        list.add(item);
                    }
                }
            }
        }
        HashTrieMap map = new HashTrieMap();
        for (Map.Entry<AtomicMatchKey, List<Item>> e : entries.entrySet()) {
            map.initialPut(keys.get(e.getKey()), new SequenceExtent(e.getValue()));
        }
        return map;
    }
}
