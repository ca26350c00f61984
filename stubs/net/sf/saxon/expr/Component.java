/* Stand-in for the host engine's Component: a declaration of a package, here only a mode. */
package net.sf.saxon.expr;

import net.sf.saxon.trans.SimpleMode;

public class Component {

    /** A mode, as a component. */
    public static class M extends Component {

        private final SimpleMode mode;

        public M(SimpleMode mode) {
            this.mode = mode;
        }

        public SimpleMode getActor() {
            return mode;
        }
    }
}
