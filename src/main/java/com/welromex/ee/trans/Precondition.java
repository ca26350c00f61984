package com.welromex.ee.trans;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.z.IntSet;

/**
* A Precondition is a condition that must be tested before a rule can be considered further
*/
public abstract class Precondition {

    /**
     * This indexes the matcher's conditionState array. It must be less than the number of
     * preconditions in the chain's optimization data.
     */
    int slotNumber;

    /**
     * Get the slot number allocated to this precondition
     * @return the slot number, used to index the cached condition states
     */

    public int getSlotNumber() {
        return slotNumber;
    }

    /**
     * Set the slot number
     * @param slotNumber the allocated slot number
     */

    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    /**
     * Determine whether the condition is satisfied
     * @param matcher an object that allows access to the node being tested, and to the computed values
     * of its characteristics
     * @return true if the condition is satisfied, false if not
     * @throws XPathException if an error occurs, for example, when calling the corresponding characteristic function
     */

    public boolean isSatisfied(PreconditionMatcher matcher) throws XPathException {
        // Results are cached per matcher only for shared preconditions. A null Boolean in the slot
        // means the condition has not yet been evaluated, so it is evaluated at most once per
        // matcher.
        if (isShared()) {
            Boolean b = matcher.getConditionState(slotNumber);
            if (b == null) {
                b = testPrecondition(matcher);
                matcher.setConditionState(slotNumber, b);
            }
            return b;
        } else {
            return testPrecondition(matcher);
        }
    }

    /**
     * Test the precondition (without reference to the cache)
     * @param matcher an object that allows access to the node being tested, and to the computed values
     * of its characteristics
     * @return true if the condition is satisfied, false if not
     * @throws XPathException if an error occurs, for example, when calling the corresponding characteristic function
     */

    public abstract boolean testPrecondition(PreconditionMatcher matcher) throws XPathException;

    /**
     * Determine whether the precondition is referenced by more than one rule, which makes it worth caching the result
     * @return true if the precondition is shared
     */

    public abstract boolean isShared();


    /**
     * A precondition comparing a given integer property of the node being tested
     * defined by a given characteristic, with a given integer
     *
     */

    public static class NumericComparisonPrecondition extends Precondition {

        Characteristic<NumericValue> characteristic;
        long required;

        public NumericComparisonPrecondition(Characteristic<NumericValue> ch, long req) {
            characteristic = ch;
            required = req;
        }

        @Override
        public boolean testPrecondition(PreconditionMatcher matcher) throws XPathException {
            NumericValue comparand = (NumericValue) matcher.obtainCharacteristic(characteristic);
            // NaN never satisfies the condition, whatever the required value.
            return comparand != null && !comparand.isNaN() && comparand.compareTo(required) == 0;
        }

        @Override
        public int hashCode() {
            // The cast keeps only the low 32 bits of required. Equal objects still hash alike,
            // because equals compares the full long.
            return characteristic.hashCode() ^ (int) required;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof NumericComparisonPrecondition) {
                NumericComparisonPrecondition other = (NumericComparisonPrecondition) obj;
                return required == other.required
                        && characteristic.equals(other.characteristic);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return "hash(" + characteristic.toString() + ")=" + Long.toHexString(required);
        }

        @Override
        public boolean isShared() {
            // This condition is never shared, so isSatisfied always calls testPrecondition
            // directly, without the cache.
            return false;
        }
    }



    /**
     * A precondition testing whether a set of integers associated with the node being tested
     * contains the hash code of a required value
     */

    public static class StringHashPrecondition extends Precondition {

        Characteristic<IntSet> characteristic;
        int hash;
        StringCollator collator;    // the collation used for the string comparison

        /**
         * Constructor
         * @param ch Characteristic - defines the characteristic of the node to be tested
         * @param key AtomicMatchKey - defines the value to be compared with the characteristic of the node
         * @param collator StringCollator - the collation used for the string comparison
         */

        public StringHashPrecondition(Characteristic<IntSet> ch, AtomicMatchKey key, StringCollator collator) {
            characteristic = ch;
            this.collator = collator;
            // Only the key's hash is kept. A different value with the same hash also passes, so
            // true means "may match" while false is definite.
            hash = key.hashCode();
        }

        @Override
        public boolean testPrecondition(PreconditionMatcher matcher) throws XPathException {
            IntSet comparand = (IntSet) matcher.obtainCharacteristic(characteristic);
            // the collator is not consulted here: only the hash code is tested
            return comparand.contains(hash);
        }

        /**
         * Get a hash code
         * @return the hashcode
         */

        @Override
        public int hashCode() {
            return characteristic.hashCode() ^ hash;
        }

        /**
         * Test whether this precondition is equal to another precondition
         * @param obj the other precondition
         * @return true if the preconditions match
         */

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof StringHashPrecondition) {
                StringHashPrecondition other = (StringHashPrecondition)obj;
                // The collators are compared by identity, not by equals.
                return collator == other.collator
                        && hash == other.hash
                        && characteristic.equals(other.characteristic);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return "hash(" + characteristic.toString() + ")=" + Integer.toHexString(hash);
        }

        @Override
        public boolean isShared() {
            return false;
        }
    }

    /**
     * A precondition that tests a characteristic that returns a boolean
     */

    public static class BooleanPrecondition extends Precondition {

        Characteristic<Boolean> characteristic;

        public BooleanPrecondition(Characteristic<Boolean> ch) {
            characteristic = ch;
        }

        @Override
        public boolean testPrecondition(PreconditionMatcher matcher) throws XPathException {
            // The characteristic must evaluate to a non-null Boolean, or unboxing throws
            // NullPointerException.
            return (Boolean) matcher.obtainCharacteristic(characteristic);
        }

        @Override
        public int hashCode() {
            return characteristic.hashCode() ^ 0x1e28;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof BooleanPrecondition) {
                BooleanPrecondition other = (BooleanPrecondition) obj;
                return characteristic.equals(other.characteristic);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return characteristic.toString();
        }

        @Override
        public boolean isShared() {
            return false;
        }
    }

}
