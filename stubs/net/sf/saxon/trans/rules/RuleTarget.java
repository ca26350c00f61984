/* Stand-in for the host engine's RuleTarget: the action of a rule, such as a template rule. */
package net.sf.saxon.trans.rules;

public interface RuleTarget {
}
