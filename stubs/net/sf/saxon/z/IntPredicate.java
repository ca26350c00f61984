/* Stand-in for the host engine's IntPredicate, with only the members this project calls. */
package net.sf.saxon.z;

public interface IntPredicate {

    boolean matches(int value);
}
