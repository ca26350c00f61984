/* Stand-in for the host engine's Rule: a pattern and the action taken for the items it matches. */
package net.sf.saxon.trans.rules;

import net.sf.saxon.pattern.Pattern;

public class Rule {

    private final Pattern pattern;
    private final RuleTarget action;

    public Rule(Pattern pattern, RuleTarget action) {
        this.pattern = pattern;
        this.action = action;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public RuleTarget getAction() {
        return action;
    }
}
