/* Stand-in for the host engine's MonotonicIntSet, with only the members this project calls. */
package net.sf.saxon.z;

public class MonotonicIntSet extends IntArraySet {
}
