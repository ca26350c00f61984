/* Stand-in for the host engine's Err: shows values in error messages. */
package net.sf.saxon.trans;

import net.sf.saxon.value.AtomicValue;

public final class Err {

    private Err() {
    }

    public static String depict(AtomicValue value) {
        return "\"" + value.getStringValue() + "\"";
    }
}
