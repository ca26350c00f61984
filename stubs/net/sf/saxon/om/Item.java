/* Stand-in for the host engine's Item, with only the members this project calls. */
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.EmptySequence;

/**
 * effectiveBooleanValue is always true in this stub; Saxon derives it from the item and rejects
 * function items.
 */
public interface Item extends GroundedValue {

    CharSequence getStringValueCS();

    String getStringValue();

    AtomicSequence atomize() throws XPathException;

    default Item head() {
        return this;
    }

    default SequenceIterator iterate() {
        return SingletonIterator.makeIterator(this);
    }

    default Item itemAt(int n) {
        return n == 0 ? this : null;
    }

    default GroundedValue subsequence(int start, int length) {
        return start <= 0 && start + length > 0 ? this : EmptySequence.getInstance();
    }

    default int getLength() {
        return 1;
    }

    default boolean effectiveBooleanValue() throws XPathException {
        return true;
    }

    default GroundedValue reduce() {
        return this;
    }

    default boolean isStreamed() {
        return false;
    }
}
