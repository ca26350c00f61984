/*
 * Enters the rows of field values that an identity constraint selects into a shared table, against
 * which duplicates are found. The table comes from the ConstraintChecker. For a keyref it is the
 * table of the referenced key, so key rows and keyref rows land in one map. Each row becomes a
 * ValueEntry key.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.KeyRef;

import java.util.Map;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationFailure;

/**
 * A SelectorWatch receives the rows of field values that an identity constraint selects in one scope.
 * The rows of a key or unique constraint go into a table of values, where each value's count is kept in
 * bits 16-31; a keyref's rows mark the values they refer to with bit 0, in the table of the key referred to.
 */
public class SelectorWatch {

    private final ConstraintChecker constraintChecker;
    protected final IdentityConstraint identityConstraint;
    protected final Map<ValueEntry, Integer> table;

    public SelectorWatch(ConstraintChecker constraintChecker, IdentityConstraint constraint) {
        this.constraintChecker = constraintChecker;
        identityConstraint = constraint;
        table = constraintChecker.getTable(constraint instanceof KeyRef ? ((KeyRef) constraint).getReferencedKey() : constraint);
    }

    /**
     * Notify the field values of one selected element
     */
    public void notifyActualKey(AtomicSequence[] key, Location locationId) throws XPathException {
        checkRow(key, false, locationId);
    }

    /**
     * Enter a row in the table. A key or unique row counts its value, and is an error if the value was
     * there already.
     *
     * @param isRef true for a row of a keyref
     */
    protected void checkRow(AtomicSequence[] row, boolean isRef, Location locationId) throws XPathException {
        ValueEntry entry = new ValueEntry(row);
        // An absent value starts at 0. Example: the first row with value A stores 65536 (count 1).
        // A second A finds 65536 >> 16 = 1, reports a duplicate and stores 131072.
        int info = table.getOrDefault(entry, 0);
        if (isRef) {
            // A keyref row only sets bit 0 and leaves the count in bits 16-31 as it was.
            table.put(entry, info | 1);
            return;
        }
        if (info >> 16 != 0) {
            ValidationFailure failure = new ValidationFailure("Duplicate value for " +
                    Err.wrap(identityConstraint.getName()) + ": " + entry);
            failure.setConstraintReference(1, "cvc-identity-constraint", "4.1");
            // If reporting returns rather than throwing, the row is still counted below.
            reportValidationError(failure, locationId);
        }
        table.put(entry, info + (1 << 16));
    }

    protected void reportValidationError(ValidationFailure failure, Location locationId) throws XPathException {
        // Errors go through the same ConstraintChecker that supplied the table.
        constraintChecker.reportValidationError(failure, locationId);
    }

    /**
     * Finish the scope: a key's rows need no further check
     */
    public void close() throws XPathException {
    }
}
