/* Stand-in for the host engine's AtomicComparer: compares atomic values under a collation. */
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.value.AtomicValue;

public interface AtomicComparer {

    StringCollator getCollator();

    AtomicComparer provideContext(XPathContext context);

    /** Compares two values of comparable types: negative, zero or positive. */
    int compareAtomicValues(AtomicValue a, AtomicValue b);

    default boolean comparesEqual(AtomicValue a, AtomicValue b) {
        return compareAtomicValues(a, b) == 0;
    }

    /** A string from which the package loader can make this comparer again. */
    String save();
}
