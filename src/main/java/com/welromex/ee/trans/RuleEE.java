package com.welromex.ee.trans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleTarget;

/* A Rule that may carry a list of preconditions to be tested before it is considered further. */
public class RuleEE extends Rule {

    /**
     * This is a shared immutable empty list until the first precondition is added. Nothing may be
     * added to it directly.
     */
    private List<Precondition> preconditions = Collections.emptyList();

    /**
     * Create a rule. For internal use only.
     */

    public RuleEE() {}

    /**
     * Create a Rule
     *
     * @param pattern    the match pattern
     * @param action     the action to be taken if the pattern matches
     * @param precedence the import precedence
     * @param minImportPrecedence the minimum import precedence
     * @param priority   the priority of the pattern
     * @param sequence   the position in declaration order
     */

    public RuleEE(Pattern pattern, RuleTarget action, int precedence, int minImportPrecedence, double priority, int sequence) {
        super(pattern, action, precedence, minImportPrecedence, priority, sequence);
    }


    /**
     * Make a copy of this rule
     *
     * @param copyChain true if the linked list of rules is also to be copied
     * @return the copied rule
     */
    @Override
    public Rule copy(boolean copyChain) {
        RuleEE r2 = new RuleEE();
        r2.copyFrom(this, copyChain);
        r2.preconditions = new ArrayList<>(preconditions);
        return r2;
    }

    public List<Precondition> getPreconditions() {
        // Once a precondition has been added, this returns the live list, not a copy.
        return preconditions;
    }

    /**
     * Tell the rule that it needs to handle a precondition
     *
     * @param condition the precondition to be added
     */

    public void addPrecondition(Precondition condition) {
        if (preconditions.isEmpty()) {
            // This replaces the immutable empty list on the first addition. Later additions reuse
            // the same list.
            preconditions = new ArrayList<>();
        }
        preconditions.add(condition);
    }

    /**
     * Determine whether all the preconditions of this rule are satisfied
     *
     * @param state the matcher used to test if the preconditions match
     * @return true if all preconditions match, otherwise false.
     */

    public boolean checkPreconditions(PreconditionMatcher state) throws XPathException {
        // Conditions are tested in the order added, and the loop stops at the first failure. A
        // rule with no preconditions always passes.
        for (Precondition condition : preconditions) {
            if (!condition.isSatisfied(state)) {
                return false;
            }
        }
        return true;
    }

    /**
     * No Saxon-EE properties are written here, so preconditions are not part of the exported rule.
     */
    @Override
    public void exportOtherProperties(ExpressionPresenter out) throws XPathException {
    }

    
}
