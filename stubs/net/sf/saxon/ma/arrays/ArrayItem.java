/* Stand-in for the host engine's ArrayItem: an XDM array, with only the members this project calls. */
package net.sf.saxon.ma.arrays;

import java.util.List;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public interface ArrayItem extends Item {

    List<GroundedValue> members();

    default CharSequence getStringValueCS() {
        throw new UnsupportedOperationException("An array has no string value");
    }

    default String getStringValue() {
        return getStringValueCS().toString();
    }

    /**
     * This stub always throws here, while Saxon atomizes an array by atomizing its members in
     * order.
     */
    default AtomicSequence atomize() throws XPathException {
        throw new XPathException("Atomizing arrays is not part of the host stand-in", "FOTY0013");
    }
}
