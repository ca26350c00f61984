/*
 * Wraps one row of field values so that it can serve as a hash map key. Equality is decided by
 * schema comparison keys rather than by the values' string forms.
 */
package com.welromex.ee.validate;

import java.util.Arrays;

import net.sf.saxon.om.AtomicSequence;

/**
 * The field values of one row of an identity constraint, equal to another row with equal values.
 */
public class ValueEntry {

    private final Object[] keys;
    private final AtomicSequence[] values;

    public ValueEntry(AtomicSequence[] values) {
        this.values = values;
        // The comparison keys are computed once here, so equals and hashCode always agree.
        keys = Arrays.stream(values).map(AtomicSequence::getSchemaComparable).toArray();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ValueEntry && Arrays.equals(keys, ((ValueEntry) other).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (AtomicSequence value : values) {
            // Lists the string values separated by commas, for messages such as duplicate-value
            // reports.
            sb.append(sb.length() == 0 ? "" : ", ").append(value.getStringValue());
        }
        return sb.toString();
    }
}
