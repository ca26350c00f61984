/*
 * Computes the hash codes of the collation keys of an expression's items, collected as an int set.
 * The path is chosen once, in the constructor, from the expression's static cardinality. An
 * expression that may yield many items is iterated. Otherwise a single item is evaluated, and an
 * empty result gives the empty set. Equality takes in both expression and collator.
 */
package com.welromex.ee.trans;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.z.IntEmptySet;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntSet;
import net.sf.saxon.z.IntSingletonSet;

/**
 * A characteristic: the value (as a key in a specified collation)
 * of an argument of a general comparison operator such as "=".
 */

public class GeneralComparisonOperand extends Characteristic<IntSet> {

    Expression exp;
    /**
     * Fixed at construction from the static cardinality. Only an expression that allows more than
     * one item takes the iterating path.
     */
    boolean multiValued;
    StringCollator collator;

    public GeneralComparisonOperand(StringCollator collator, Expression exp) {
        this.collator = collator;
        this.exp = exp;
        multiValued = Cardinality.allowsMany(exp.getCardinality());
    }

    @Override
    public IntSet evaluate(XPathContext context) throws XPathException {
        if (multiValued) {
            SequenceIterator iter = exp.iterate(context);
            Item item;
            IntHashSet keys = new IntHashSet();
            while ((item = iter.next()) != null) {
                // Only the hash code of the collation key is kept. Distinct strings can therefore
                // share an entry, and repeated values collapse into one. For example, the items
                // "x" and "x" give a one-element set.
                int hash = collator.getCollationKey(item.getStringValueCS()).hashCode();
                keys.add(hash);
            }
            return keys;

        } else {
            Item item = exp.evaluateItem(context);
            if (item == null) {
                return IntEmptySet.getInstance();
            } else {
                return new IntSingletonSet(collator.getCollationKey(item.getStringValueCS()).hashCode());
            }
        }
    }

    @Override
    public int hashCode() {
        // Hashing on the expression alone stays consistent with equals, because any two equal
        // instances also have equal expressions.
        return exp.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GeneralComparisonOperand &&
                exp.equals(((GeneralComparisonOperand)obj).exp) &&
                collator.equals(((GeneralComparisonOperand)obj).collator);
    }

    @Override
    public String toString() {
        return exp.toString();
    }
}
