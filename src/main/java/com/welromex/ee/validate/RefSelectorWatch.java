package com.welromex.ee.validate;

import com.welromex.ee.schema.KeyRef;

import java.util.Map;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationFailure;

/**
 * RefSelectorWatch tracks the values selected by a keyRef constraint, and on closing
 * reports any referenced value that has no match or more than one match.
 */
public class RefSelectorWatch extends SelectorWatch {

    /**
     * Location of the most recent key notification; close() reports all of its errors against it.
     */
    Location lastLocation = null;

    /**
     * Create a RefSelectorWatch to match a given keyRef constraint
     *
     * @param constraintChecker     the controlling ConstraintChecker
     * @param constraint            the identity constraint being matched
     */
    public RefSelectorWatch(ConstraintChecker constraintChecker, KeyRef constraint) {
        super (constraintChecker, constraint);
    }

    /**
     * Notify the value of the key field on an element when the child node is complete
     *
     * @param key     array indexed by column number holding the actual values
     * @param locationId          information about the location of the value
     */
    public void notifyActualKey(AtomicSequence[] key, Location locationId)
            throws XPathException {
        checkRow(key, true, locationId);
        // A saved copy is kept because close() uses it after this call returns.
        lastLocation = locationId.saveLocation();
    }

    /**
     * Perform a check once notification has been received of all the actual values
     * to be compared. If one or more values are found not to match, this method
     * reports the error.
     */

    public void close() throws XPathException {
        int errorCount = 0;
        for (Map.Entry<ValueEntry, Integer> e : table.entrySet()) {
            ValueEntry entry = e.getKey();
            int info = e.getValue();
            // Entries with bit 0 clear are not checked. The match count sits in bits 16-31: for
            // info 0x00020001, bit 0 is set and the count is 2, giving "More than one".
            if ((info & 1) == 0) {
                continue;
            }
            int count = (info >> 16) & 0xffff;
            if (count == 1) {
                continue;
            }
            String card = (count == 0 ? "No" : "More than one");
            ValidationFailure ve = new ValidationFailure(
                    (card + " referenced value found for keyRef " + Err.wrap(identityConstraint.getName()) + ": " + entry));
            ve.setConstraintReference(1, "cvc-identity-constraint", "4.3");
            reportValidationError(ve, lastLocation);
            // Post-increment means the check sees 0 after the first report, so the loop stops
            // after 102 reports.
            if (errorCount++ > 100) {
                break;
            }
        }
    }

}
