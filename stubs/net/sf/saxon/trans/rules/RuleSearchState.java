/* Stand-in for the host engine's RuleSearchState: the state of a search of one rule chain; the host's keeps none this project uses. */
package net.sf.saxon.trans.rules;

import net.sf.saxon.trans.SimpleMode;

public class RuleSearchState {

    public RuleSearchState(SimpleMode mode) {
    }
}
