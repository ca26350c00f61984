/*
 * Returns the longest prefix of a sequence whose items all pass a test: the effective boolean
 * value of the predicate's result, or else of the item itself. Items after the first failure are
 * never tested.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * Implements leading(): the items at the start of a sequence, up to the first that fails the test:
 * the effective boolean value of the function of the second argument called on the item, or else
 * that of the item itself.
 */
public class Leading extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Function test = arguments.length > 1 ? (Function) arguments[1].head() : null;
        List<Item> result = new ArrayList<>();
        SequenceIterator iter = arguments[0].iterate();
        for (Item item; (item = iter.next()) != null; ) {
            // Without a predicate, (1, 2, 0, 3) gives (1, 2): 0 is false and stops the scan, so 3
            // is not returned.
            if (test == null ? !item.effectiveBooleanValue()
                    : !ExpressionTool.effectiveBooleanValue(test.call(context, new Sequence[]{item}).iterate())) {
                break;
            }
            result.add(item);
        }
        return new SequenceExtent(result);
    }
}
