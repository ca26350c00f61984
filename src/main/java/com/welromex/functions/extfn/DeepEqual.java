/*
 * Compares two sequences item by item, with the collation, flags and implicit timezone stored on a
 * fresh instance for each call. sequences, items, nodes and children then recurse through the
 * structure. Atomic values compare by XPath comparison keys, maps by key lookup and arrays member
 * by member. Nodes compare by kind, name, attributes in any order, and significant children in
 * order. The first mismatch ends the walk with false.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.Whitespace;

/**
 * Implements deep-equal() with four arguments: compares two sequences as fn:deep-equal does, with the
 * collation named by the third argument (the codepoint collation when it is empty) and with the
 * flags of the fourth argument: 'w' ignores text nodes that are all whitespace, 'c' also compares
 * comments and processing instructions, and 'p' also compares the prefixes of names.
 */
public class DeepEqual extends SystemFunction {

    private StringCollator collator;
    private String flags;
    /**
     * Implicit timezone, so that dates and times without a timezone can be compared.
     */
    private int timezone;

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item uri = arguments[2].head();
        String collationURI = uri == null ? CodepointCollator.URI : uri.getStringValue();
        // A new instance carries this call's settings, so the function object whose call runs
        // keeps none of them.
        DeepEqual comparer = new DeepEqual();
        comparer.collator = context.getConfiguration().getCollation(collationURI);
        if (comparer.collator == null) {
            throw new XPathException("Unknown collation " + collationURI, "FOCH0002");
        }
        comparer.flags = arguments[3].head().getStringValue();
        // Every character must be w, c or p. Repeats are allowed, and an empty string keeps the
        // plain comparison.
        for (char c : comparer.flags.toCharArray()) {
            if ("wcp".indexOf(c) < 0) {
                throw new XPathException("Unknown flag '" + c + "' in deep-equal()", "FORG0001");
            }
        }
        comparer.timezone = context.getImplicitTimezone();
        return BooleanValue.get(comparer.sequences(arguments[0].iterate(), arguments[1].iterate()));
    }

    private boolean sequences(SequenceIterator a, SequenceIterator b) throws XPathException {
        while (true) {
            Item x = a.next();
            Item y = b.next();
            // When either sequence runs out, the result is true only if both ran out together, so
            // a longer sequence is unequal.
            if (x == null || y == null) {
                return x == y;
            }
            if (!items(x, y)) {
                return false;
            }
        }
    }

    private boolean items(Item x, Item y) throws XPathException {
        if (x instanceof AtomicValue && y instanceof AtomicValue) {
            // Two NaN values count as equal here, before comparison keys are consulted.
            if (x instanceof NumericValue && y instanceof NumericValue
                    && Double.isNaN(((NumericValue) x).getDoubleValue()) && Double.isNaN(((NumericValue) y).getDoubleValue())) {
                return true;
            }
            // The comparison keys take the collation for strings and the timezone for dates and
            // times.
            return ((AtomicValue) x).getXPathComparable(false, collator, timezone)
                    .equals(((AtomicValue) y).getXPathComparable(false, collator, timezone));
        } else if (x instanceof NodeInfo && y instanceof NodeInfo) {
            return nodes((NodeInfo) x, (NodeInfo) y);
        } else if (x instanceof MapItem && y instanceof MapItem) {
            // Equal sizes, plus every key of x found in y with an equal value, means the two maps
            // hold the same keys.
            if (((MapItem) x).size() != ((MapItem) y).size()) {
                return false;
            }
            for (KeyValuePair pair : (MapItem) x) {
                Sequence other = ((MapItem) y).get(pair.key);
                if (other == null || !sequences(pair.value.iterate(), other.iterate())) {
                    return false;
                }
            }
            return true;
        } else if (x instanceof ArrayItem && y instanceof ArrayItem) {
            List<? extends Sequence> xs = ((ArrayItem) x).members();
            List<? extends Sequence> ys = ((ArrayItem) y).members();
            // Members are compared in order. Running out of y first, or y having extra members,
            // gives false.
            for (int i = 0; i < xs.size(); i++) {
                if (i >= ys.size() || !sequences(xs.get(i).iterate(), ys.get(i).iterate())) {
                    return false;
                }
            }
            return xs.size() == ys.size();
        } else if (x instanceof Function || y instanceof Function) {
            // This error arises whenever either item is a function that the branches above did not
            // handle.
            throw new XPathException("deep-equal() cannot compare functions", "FOTY0015");
        }
        return false;
    }

    private boolean nodes(NodeInfo x, NodeInfo y) throws XPathException {
        if (x.getNodeKind() != y.getNodeKind()) {
            return false;
        }
        switch (x.getNodeKind()) {
            case Type.DOCUMENT:
                return children(x, y);
            case Type.ELEMENT:
                if (!names(x, y)) {
                    return false;
                }
                List<NodeInfo> xAtts = list(x.iterateAxis(AxisInfo.ATTRIBUTE));
                List<NodeInfo> yAtts = list(y.iterateAxis(AxisInfo.ATTRIBUTE));
                // Attribute names are unique within an element, so equal counts and a match for
                // each attribute of x make the two sets equal regardless of order.
                if (xAtts.size() != yAtts.size()) {
                    return false;
                }
                for (NodeInfo a : xAtts) {
                    if (yAtts.stream().noneMatch(b -> names(a, b) && values(a, b))) {
                        return false;
                    }
                }
                return children(x, y);
            case Type.ATTRIBUTE:
            case Type.PROCESSING_INSTRUCTION:
            case Type.NAMESPACE:
                // For a namespace node the name is its prefix, and for a processing instruction it
                // is its target.
                return names(x, y) && values(x, y);
            default:
                // Text and comment nodes compare only their string values.
                return values(x, y);
        }
    }

    private boolean names(NodeInfo x, NodeInfo y) {
        // The prefix counts only under flag p. Otherwise names match on namespace URI and local
        // part.
        return x.getURI().equals(y.getURI()) && x.getLocalPart().equals(y.getLocalPart())
                && (flags.indexOf('p') < 0 || x.getPrefix().equals(y.getPrefix()));
    }

    private boolean values(NodeInfo x, NodeInfo y) {
        // String values compare under the chosen collation, not by codepoints unless that
        // collation is the codepoint one.
        return collator.compareStrings(x.getStringValueCS(), y.getStringValueCS()) == 0;
    }

    private boolean children(NodeInfo x, NodeInfo y) throws XPathException {
        List<NodeInfo> xs = significantChildren(x);
        List<NodeInfo> ys = significantChildren(y);
        // Children are compared position by position after filtering, so reordered children are
        // unequal.
        if (xs.size() != ys.size()) {
            return false;
        }
        for (int i = 0; i < xs.size(); i++) {
            if (!nodes(xs.get(i), ys.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The children that take part in the comparison under the flags. */
    private List<NodeInfo> significantChildren(NodeInfo parent) {
        List<NodeInfo> result = new ArrayList<>();
        for (NodeInfo child : list(parent.iterateAxis(AxisInfo.CHILD))) {
            int kind = child.getNodeKind();
            // Comments and processing instructions are dropped unless flag c is given, and text
            // that trims to nothing is dropped only under flag w. Example: with flags "w", a text
            // node of a newline and spaces between two elements is ignored.
            boolean skip = kind == Type.COMMENT || kind == Type.PROCESSING_INSTRUCTION ? flags.indexOf('c') < 0
                    : kind == Type.TEXT && flags.indexOf('w') >= 0 && Whitespace.trim(child.getStringValue()).isEmpty();
            if (!skip) {
                result.add(child);
            }
        }
        return result;
    }

    private static List<NodeInfo> list(AxisIterator iter) {
        List<NodeInfo> result = new ArrayList<>();
        // Reads the iterator to its end into a list, so sizes can be checked before comparing.
        for (NodeInfo n; (n = iter.next()) != null; ) {
            result.add(n);
        }
        return result;
    }
}
