/* Stand-in for the host engine's AxisIteratorImpl, with only the members this project calls. */
package net.sf.saxon.tree.iter;

public abstract class AxisIteratorImpl implements AxisIterator {
}
