/* Stand-in for the host engine's IntIterator, with only the members this project calls. */
package net.sf.saxon.z;

public interface IntIterator {

    boolean hasNext();

    int next();
}
