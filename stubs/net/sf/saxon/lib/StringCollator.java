/* Stand-in for the host engine's StringCollator, with only the members this project calls. */
package net.sf.saxon.lib;

import net.sf.saxon.expr.sort.AtomicMatchKey;

public interface StringCollator {

    String getCollationURI();

    int compareStrings(CharSequence a, CharSequence b);

    /** A key that is equal for two strings exactly when the collation finds them equal. */
    AtomicMatchKey getCollationKey(CharSequence s);
}
