/* Stand-in for the host engine's AtomicMatchKey: keys that are equal when the atomic values they come from match. */
package net.sf.saxon.expr.sort;

public interface AtomicMatchKey {

    static AtomicMatchKey of(Object value) {
        return new Of(value);
    }

    /** A key that compares by an immutable Java value. */
    record Of(Object value) implements AtomicMatchKey {
    }
}
