/* Stand-in for the host engine's Rule: a pattern and the action taken for the items it matches. */
package net.sf.saxon.trans.rules;

import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

public class Rule {

    private Pattern pattern;
    private RuleTarget action;
    private int precedence;
    private int minImportPrecedence;
    private double priority;
    private int sequence;
    private boolean alwaysMatches;
    private Rule next;

    public Rule() {
    }

    public Rule(Pattern pattern, RuleTarget action) {
        this.pattern = pattern;
        this.action = action;
    }

    public Rule(Pattern pattern, RuleTarget action, int precedence, int minImportPrecedence, double priority, int sequence) {
        this(pattern, action);
        this.precedence = precedence;
        this.minImportPrecedence = minImportPrecedence;
        this.priority = priority;
        this.sequence = sequence;
    }

    public Rule copy(boolean copyChain) {
        Rule r = new Rule();
        r.copyFrom(this, copyChain);
        return r;
    }

    /** Takes the other rule's values, and a copy of the rules after it if copyChain is set. */
    public void copyFrom(Rule r, boolean copyChain) {
        pattern = r.pattern;
        action = r.action;
        precedence = r.precedence;
        minImportPrecedence = r.minImportPrecedence;
        priority = r.priority;
        sequence = r.sequence;
        alwaysMatches = r.alwaysMatches;
        next = copyChain && r.next != null ? r.next.copy(true) : null;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public RuleTarget getAction() {
        return action;
    }

    public int getSequence() {
        return sequence;
    }

    public Rule getNext() {
        return next;
    }

    public void setNext(Rule next) {
        this.next = next;
    }

    /** Set where the chain that holds the rule admits only items that its pattern matches. */
    public void setAlwaysMatches(boolean alwaysMatches) {
        this.alwaysMatches = alwaysMatches;
    }

    public boolean isAlwaysMatches() {
        return alwaysMatches;
    }

    public boolean matches(Item item, XPathContextMajor context) throws XPathException {
        // Always tests the pattern and ignores alwaysMatches; Saxon skips the test when that flag
        // is set.
        return pattern.matches(item, context);
    }

    /** Positive if this rule ranks above the other: by import precedence, then by priority. */
    public int compareRank(Rule other) {
        int c = Integer.compare(precedence, other.precedence);
        return c != 0 ? c : Double.compare(priority, other.priority);
    }

    /** Writes the rule as a templateRule element, with its pattern and the body of its template. */
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("templateRule", null);
        out.emitAttribute("prec", Integer.toString(precedence));
        out.emitAttribute("prio", Double.toString(priority));
        out.emitAttribute("seq", Integer.toString(sequence));
        // Saxon's export also writes the minimum import precedence, as minImp, which this one
        // leaves out.
        exportOtherProperties(out);
        out.setChildRole("match");
        pattern.export(out);
        if (action instanceof TemplateRule && ((TemplateRule) action).getBody() != null) {
            out.setChildRole("action");
            ((TemplateRule) action).getBody().export(out);
        }
        out.endElement();
    }

    /** Writes properties that a subclass adds to the rule; the host's rules have none. */
    public void exportOtherProperties(ExpressionPresenter out) throws XPathException {
    }
}
