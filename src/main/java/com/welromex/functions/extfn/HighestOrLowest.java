/*
 * Scans a sequence once, keeping the items whose key ties the best key seen so far and discarding
 * them when a strictly better key arrives, so the result keeps sequence order. One class serves
 * both highest() and lowest(), chosen by the local name of the function; lowest simply negates the
 * comparison. Keys are compared by compare(), which handles numbers, strings and other values of
 * one primitive type.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Implements highest() and lowest(): the items of a sequence whose key is the highest (or lowest),
 * in sequence order. The key of an item is the result of the function of the second argument, or
 * else the item's atomized value; untyped keys compare as numbers, and items whose key is empty or
 * NaN are left out.
 */
public class HighestOrLowest extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Any function name other than "highest" is treated as lowest.
        boolean highest = getDetails().name.getLocalPart().equals("highest");
        Function keyFunction = arguments.length > 1 ? (Function) arguments[1].head() : null;
        List<Item> best = new ArrayList<>();
        AtomicValue bestKey = null;
        SequenceIterator iter = arguments[0].iterate();
        for (Item item; (item = iter.next()) != null; ) {
            Sequence keys = keyFunction == null ? item.atomize() : keyFunction.call(context, new Sequence[]{item});
            // Only the first atomized value counts as the key; any further values are ignored.
            AtomicValue key = (AtomicValue) keys.head();
            if (key instanceof UntypedAtomicValue) {
                // Untyped keys, such as those from untyped nodes, are cast to xs:double; a value
                // like "abc" raises FORG0001 instead of being skipped.
                ConversionResult d = Converter.convert(key, BuiltInAtomicType.DOUBLE, context.getConfiguration().getConversionRules());
                if (d instanceof ValidationFailure) {
                    throw new XPathException(((ValidationFailure) d).getMessage(), "FORG0001");
                }
                key = (AtomicValue) d;
            }
            // Empty keys (a null head) and NaN are skipped, so such an item never joins or clears
            // the result.
            if (key == null || key instanceof NumericValue && Double.isNaN(((NumericValue) key).getDoubleValue())) {
                continue;
            }
            int c = bestKey == null ? 0 : compare(key, bestKey);
            // Trace for highest with keys 3, 5, 5, 2: the first item sets bestKey to 3 and is
            // added; 5 compares greater, clears the list and is added because the list is now
            // empty; the next 5 compares equal and is added; 2 is dropped. The result is the
            // second and third items.
            if (bestKey == null || (highest ? c : -c) > 0) {
                best.clear();
                bestKey = key;
            }
            // c still holds the comparison with the old best, so after a replacement it is nonzero
            // and it is the empty list that admits the item.
            if (c == 0 || best.isEmpty()) {
                best.add(item);
            }
        }
        return new SequenceExtent(best);
    }

    private static int compare(AtomicValue a, AtomicValue b) throws XPathException {
        if (a instanceof NumericValue && b instanceof NumericValue) {
            // Doubles and floats compare as doubles; otherwise decimal comparison keeps integers
            // and decimals exact.
            return isFloatingPoint(a) || isFloatingPoint(b)
                    ? Double.compare(((NumericValue) a).getDoubleValue(), ((NumericValue) b).getDoubleValue())
                    : ((NumericValue) a).getDecimalValue().compareTo(((NumericValue) b).getDecimalValue());
        } else if (a instanceof StringValue && b instanceof StringValue) {
            return CodepointCollator.getInstance().compareStrings(a.getStringValueCS(), b.getStringValueCS());
        } else if (a.getPrimitiveType() == b.getPrimitiveType()) {
            // Other values of the same primitive type, such as dates, use their schema comparable;
            // mixing types, for example a string with a number, raises FORG0006.
            return a.getSchemaComparable().compareTo(b.getSchemaComparable());
        }
        throw new XPathException("Cannot compare " + a.getPrimitiveType() + " with " + b.getPrimitiveType(), "FORG0006");
    }

    private static boolean isFloatingPoint(AtomicValue v) {
        return v.getPrimitiveType() == BuiltInAtomicType.DOUBLE || v.getPrimitiveType() == BuiltInAtomicType.FLOAT;
    }
}
