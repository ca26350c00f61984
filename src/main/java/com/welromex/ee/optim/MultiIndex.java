package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.LookaheadIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.z.IntArraySet;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntSet;
import net.sf.saxon.z.MonotonicIntSet;

/**
 * An implementation of a lookup key to allow rapid selection of items from a value: specifically,
 * to find items whose value when converted to atomic values and compared with the value of some
 * "key" expression will find equal values.
 *
 * <p>An index for a given comparison type is built the first time values of that type are searched for.</p>
 *
 */

public class MultiIndex {

    // The underlying sequence of items to be indexed
    private GroundedValue indexedValue;

    // One index for each type to which indexed values are converted
    private List<ValueIndex> indexList = new ArrayList<ValueIndex>(4);

    /**
     * Create a MultiIndex Object
     *
     * @param indexedValue the value being indexed
     */

    public MultiIndex(GroundedValue indexedValue) {
        this.indexedValue = indexedValue;
    }

    /**
     * Build an index to match values of a specified primitive type
     *
     * @param use        the expression to be evaluated for each item in the indexedValue,
     *                   which when atomized should yield the same values as the expression
     *                   supplied to {@link #findItems}
     * @param untypedType the type to which all untyped atomic values will be
     *                   converted before indexing
     * @param collator   the collator to be used for comparing String values
     * @return an index containing keys of the indicated data type
     * @throws XPathException
     */

    private ValueIndex buildIndex(Expression use,
                                     BuiltInAtomicType untypedType,
                                     PrimitiveTypeTester tester,
                                     XPathContext context,
                                     StringCollator collator) throws XPathException {
        // Maps each comparison key to the zero-based positions, within indexedValue, of the items
        // whose use-values produce that key. Positions are added in increasing order because pos
        // only grows.
        HashMap<AtomicMatchKey, MonotonicIntSet> index = new HashMap<AtomicMatchKey, MonotonicIntSet>(100);
        ValueIndex vi = new ValueIndex(untypedType, index);
        IntHashSet typesPresent = new IntHashSet(4);

        // The use expression is evaluated with each item of indexedValue as the context item, so a
        // focus-tracking iterator is installed in a fresh context.
        FocusIterator iter = new FocusTrackingIterator(indexedValue.iterate());
        XPathContext focusContext = context.newContext();
        focusContext.setCurrentIterator(iter);

        ConversionRules rules = context.getConfiguration().getConversionRules();
        StringConverter untypedConverter = untypedType.getStringConverter(rules);
        int implicitTimezone = context.getImplicitTimezone();

        AtomicValue val;
        // pos counts items of indexedValue, not atomic values. An item whose use-value holds
        // several atomic values is recorded under each of their keys with the same position.
        int pos = 0;
        while(iter.next() != null) {
            SequenceIterator vals = use.iterate(focusContext);
            while ((val = (AtomicValue) vals.next()) != null) {
                AtomicValue val2 = val;
                // Untyped values are converted to the index's type before keying, so untypedAtomic
                // "12" in a decimal index is keyed as the decimal 12. A failed conversion raises
                // FORG0001 and abandons the whole build.
                if (val instanceof UntypedAtomicValue) {
                    ConversionResult result = untypedConverter.convert(val);
                    if (result instanceof ValidationFailure) {
                        String msg = "Failure converting untypedAtomic value to "
                                + untypedType.getDisplayName() + " during comparison operation. "
                                + ((ValidationFailure) result).getMessage();
                        XPathException de = new XPathException(msg);
                        de.setErrorCode("FORG0001");
                        de.setXPathContext(context);
                        throw de;
                    }
                    val2 = (AtomicValue) result;
                }

                // Type checking runs once per distinct primitive type. typesPresent records the
                // type after conversion, but the tester is handed the type before it, so an
                // untyped value reaches the tester as untypedAtomic.
                boolean added = typesPresent.add(val2.getPrimitiveType().getFingerprint());
                if (added) {
                    tester.test(val.getPrimitiveType());
                }
                // findItems looks keys up with the same collator and implicit timezone; keys built
                // with different ones would not match.
                AtomicMatchKey key = val2.getXPathComparable(false,
                        collator,
                        implicitTimezone);
                MonotonicIntSet list = index.get(key);
                if (list == null) {
                    list = new MonotonicIntSet();
                    index.put(key, list);
                }
                list.add(pos);
            }
            pos++;
        }
        // Replaces the empty set created by the ValueIndex constructor with the types actually
        // seen; an empty indexed value leaves it empty.
        vi.typesPresent = new IntArraySet(typesPresent);
        return vi;
    }

    /**
     * Returns the index built for the given key type, or null if none exists yet. findItems builds
     * an index only when this returns null, so there is at most one per key type.
     */
    private ValueIndex findIndex(BuiltInAtomicType keyType) {
        for (int i=indexList.size()-1; i>=0; i--) {
            ValueIndex vi = indexList.get(i);
            if (vi.untypedType.equals(keyType)) {
                return vi;
            }
        }
        return null;
    }

    /**
     * Find the items in the input value for which the value of a given key expression
     * is equal to the value of this search expression with the same context.
     *
     * @param use        the expression to be evaluated for each item in the indexedValue,
     *                   which when atomized should yield the same values as the expression
     *                   supplied to {@link #findItems}
     * @param values     The key values to be searched for
     * @param convertUntypedToOther  true if untyped atomic values in the input sequence or the index are converted
     *                   to the type of the values to be looked for. This is the case for "=" and other general
     *                   comparison operators. If false, untyped values are converted to strings.
     * @param firstOnly  true if only one result is required. Used
     *                   to avoid finding search values beyond the first one.
     * @param collator   the collator to be used
     * @param context    the dynamic context of the search
     * @return an iterator over the selected items
     * @throws XPathException if evaluation of the supplied expressions fails
     */

    public SequenceIterator findItems(Expression use,
                                               SequenceIterator values,
                                               boolean convertUntypedToOther,
                                               boolean firstOnly,
                                               StringCollator collator,
                                               final XPathContext context) throws XPathException {
        IntSet selectedItems = null;

        ConversionRules rules = context.getConfiguration().getConversionRules();
        int implicitTimezone = context.getImplicitTimezone();

        AtomicValue value;
        // Each search value is looked up separately and the matching positions are unioned, so an
        // item matching several search values appears only once.
        while ((value = (AtomicValue) values.next()) != null) {
            BuiltInAtomicType prim;
            // Picks the key type that selects the index. Integer search values share the decimal
            // index, so 3 and 3.0 find the same entries. For value comparison every search uses
            // the index keyed by string.
            if (convertUntypedToOther) {
                prim = value.getPrimitiveType();
                if (prim.equals(BuiltInAtomicType.INTEGER)) {
                    prim = BuiltInAtomicType.DECIMAL;
                }
            } else {
                prim = BuiltInAtomicType.STRING;
            }

            // The search value's own type, before integer is widened to decimal. The testers below
            // capture it, hence final.
            final BuiltInAtomicType soughtType = value.getPrimitiveType();

            // check there isn't a type error in the search: either with the sought value, or with
            // any of the values that have already been indexed.
            ValueIndex vi = findIndex(prim);
            // When the index is built here, the tester checks each indexed type against this
            // search value as it is first met, so a type error is raised during the build itself.
            if (vi == null) {
                PrimitiveTypeTester tester;
                if (convertUntypedToOther) {
                    tester = new PrimitiveTypeTester() {
                        public void test(BuiltInAtomicType type) throws XPathException {
                            if (type != BuiltInAtomicType.UNTYPED_ATOMIC
                                    && soughtType != BuiltInAtomicType.UNTYPED_ATOMIC) {
                                if (!Type.isGuaranteedComparable(type, soughtType, false)) {
                                    String message = "General comparison: cannot compare " + type + " to " + soughtType;
                                    XPathException err = new XPathException(message);
                                    err.setErrorCode("XPTY0004");
                                    err.setIsTypeError(true);
                                    throw err;
                                }
                            } else {
                                // cannot validate untyped values at this stage
                            }
                        }
                    };
                } else {
                    // Untyped values are converted to string.
                    tester = new PrimitiveTypeTester() {
                        public void test(BuiltInAtomicType type) throws XPathException {
                            // An untyped operand on either side is treated as string, matching how
                            // untyped values are converted for this kind of comparison.
                            BuiltInAtomicType t0 = type;
                            if (t0 == BuiltInAtomicType.UNTYPED_ATOMIC) {
                                t0 = BuiltInAtomicType.STRING;
                            }
                            BuiltInAtomicType t1 = soughtType;
                            if (t1 == BuiltInAtomicType.UNTYPED_ATOMIC) {
                                t1 = BuiltInAtomicType.STRING;
                            }
                            if (!Type.isGuaranteedComparable(t0, t1, false)) {
                                String message = "Value comparison: cannot compare " + type + " to " + soughtType;
                                XPathException err = new XPathException(message);
                                err.setErrorCode("XPTY0004");
                                err.setIsTypeError(true);
                                throw err;
                            }
                        }
                    };
                }
                vi = buildIndex(use, prim, tester, context, collator);
                indexList.add(vi);
            } else {
                // An existing index has been checked only against the search types seen so far.
                // Each new non-untyped search type is checked once against every indexed type, and
                // the outcome is remembered in typesChecked.
                if (soughtType != BuiltInAtomicType.UNTYPED_ATOMIC
                        && !vi.typesChecked.contains(soughtType.getFingerprint())) {
                    for (IntIterator ii = vi.typesPresent.iterator(); ii.hasNext(); ) {
                        int type = ii.next();
                        BuiltInAtomicType indexedType = (BuiltInAtomicType) BuiltInType.getSchemaType(type);
                        if (!Type.isGuaranteedComparable(soughtType, indexedType, false)) {
                            String message = "Cannot compare " + indexedType + " to " + soughtType;
                            XPathException err = new XPathException(message);
                            err.setErrorCode("XPTY0004");
                            err.setIsTypeError(true);
                            throw err;
                        }
                    }
                    vi.typesChecked.add(soughtType.getFingerprint());
                }
            }

            // An untyped search value selects an untypedAtomic index. It is converted to each
            // primitive type present in the index and looked up under each, so it can match typed
            // values of several kinds.
            if (prim.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                for (IntIterator ii = vi.typesPresent.iterator(); ii.hasNext(); ) {
                    int type = ii.next();
                    BuiltInAtomicType requiredType = (BuiltInAtomicType) BuiltInType.getSchemaType(type);
                    ConversionResult result = Converter.convert(value, requiredType, rules);
                    if (result instanceof ValidationFailure) {
                        String msg = "Failure converting untypedAtomic value to " + requiredType.getDisplayName() +
                                " during comparison operation. " + ((ValidationFailure) result).getMessage();
                        XPathException de = new XPathException(msg);
                        de.setErrorCode("FORG0001");
                        de.setXPathContext(context);
                        throw de;
                    }
                    AtomicValue conv = (AtomicValue) result;
                    IntSet list = vi.index.get(conv.getXPathComparable(false,
                            collator,
                            implicitTimezone));
                    if (list != null) {
                        if (selectedItems == null) {
                            // The first matching set is copied, so the result never shares a set
                            // object with the index.
                            selectedItems = list.copy();
                        } else {
                            selectedItems = selectedItems.union(list);
                        }
                    }
                }
            } else {
                IntSet list = vi.index.get(value.getXPathComparable(false,
                        collator,
                        implicitTimezone));
                if (list != null) {
                    if (selectedItems == null) {
                        selectedItems = list.copy();
                    } else {
                        selectedItems = selectedItems.union(list);
                    }
                }
            }
            // To avoid, for example, comparing all rows of a large table repeatedly against a value
            //      <td><xsl:value-of select="key('rowKey', $lookup)"/></td>
            // we stop once we've found the first possible match.
            if (firstOnly && selectedItems != null && !selectedItems.isEmpty()) {
                // The item returned is the first position delivered by the set's iterator; any
                // remaining search values are not examined.
                IntIterator it = selectedItems.iterator();
                if (it.hasNext()) {
                    return SequenceTool.itemAt(indexedValue, it.next()).iterate();
                }
            }
        }

        // null means no search value matched, which includes an empty values sequence.
        if (selectedItems == null) {
            return EmptyIterator.getInstance();
        }
        int size = selectedItems.size();
        if (size == 0) {
            return EmptyIterator.getInstance();
        } else if (size == 1) {
            IntIterator it = selectedItems.iterator();
            if (it.hasNext()) {
                return SequenceTool.itemAt(indexedValue, it.next()).iterate();
            }
        }
        return new SelectedItemsIterator(selectedItems);
    }



    /**
     * Index for one key type. untypedType is both the type untyped indexed values were converted
     * to and the key findIndex matches on. typesPresent and typesChecked hold type fingerprints,
     * and index maps comparison keys to item positions.
     */
    private static class ValueIndex {
        public BuiltInAtomicType untypedType;
        public IntSet typesPresent;
        public IntSet typesChecked;
        public HashMap<AtomicMatchKey, MonotonicIntSet> index;

        public ValueIndex(BuiltInAtomicType untypedType, HashMap<AtomicMatchKey, MonotonicIntSet> index) {
            this.untypedType = untypedType;
            this.typesPresent = new IntArraySet();
            this.typesChecked = new IntArraySet();
            this.index = index;
        }
    }

    /**
     * Called by buildIndex once for each new primitive type among the indexed values; it throws to
     * abort the build when a type cannot be compared.
     */
    private interface PrimitiveTypeTester {
        void test(BuiltInAtomicType type) throws XPathException;
    }

    /**
     * Iterator over the selected items
     */

    private class SelectedItemsIterator implements SequenceIterator, LastPositionFinder, LookaheadIterator {

        /**
         * Positions are delivered in the set's own iteration order.
         */
        IntSet selection;
        IntIterator iter;
        int current = 0;

        public SelectedItemsIterator(IntSet selection) {
            this.selection = selection;
            this.iter = selection.iterator();
        }

        @Override
        public boolean hasNext() {
            return iter.hasNext();
        }

        /*@Nullable*/
        public Item next() throws XPathException {
            if (iter.hasNext()) {
                current = iter.next();
                return SequenceTool.itemAt(indexedValue, current);
            } else {
                return null;
            }
        }

        public void close() {
        }

        /**
         * Returns the size of the whole selection, however many items have already been read.
         */
        @Override
        public int getLength() throws XPathException {
            return selection.size();
        }

        @Override
        public int getProperties() {
            return LAST_POSITION_FINDER | LOOKAHEAD;
        }
    }

}
