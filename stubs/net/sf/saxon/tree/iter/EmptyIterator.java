/* Stand-in for the host engine's EmptyIterator, with only the members this project calls. */
package net.sf.saxon.tree.iter;

import java.util.Collections;

public final class EmptyIterator {

    private EmptyIterator() {
    }

    public static class OfNodes {

        public static final AxisIterator THE_INSTANCE = new ListIterator.OfNodes(Collections.emptyList());
    }
}
