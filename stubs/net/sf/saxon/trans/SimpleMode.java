/* Stand-in for the host engine's SimpleMode: a mode whose rules are tried in turn. */
package net.sf.saxon.trans;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Actor;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.rules.BuiltInRuleSet;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleTarget;

public class SimpleMode extends Actor {

    private final List<Rule> rules = new ArrayList<>();
    private final BuiltInRuleSet builtInRuleSet;

    public SimpleMode(BuiltInRuleSet builtInRuleSet) {
        this.builtInRuleSet = builtInRuleSet;
    }

    /** Rules are tried in the order they were added: the compiler adds them best first. */
    public void addRule(Pattern pattern, RuleTarget action) {
        // Rules are kept in the order they are added, with no ranking; Saxon's mode orders them by
        // precedence and priority itself.
        rules.add(new Rule(pattern, action));
    }

    public BuiltInRuleSet getBuiltInRuleSet() {
        return builtInRuleSet;
    }

    public Rule getRule(Item item, XPathContext context) throws XPathException {
        return firstMatch(item, 0, context);
    }

    /** The rule that comes next after the current rule among those that match. */
    public Rule getNextMatchRule(Item item, Rule currentRule, XPathContext context) throws XPathException {
        return firstMatch(item, rules.indexOf(currentRule) + 1, context);
    }

    private Rule firstMatch(Item item, int from, XPathContext context) throws XPathException {
        for (int i = from; i < rules.size(); i++) {
            if (rules.get(i).getPattern().matches(item, context)) {
                return rules.get(i);
            }
        }
        return null;
    }

    /** Applies the templates of the mode to each item of the context's focus. */
    public void applyTemplates(ParameterSet params, ParameterSet tunnelParams, XPathContextMajor context, Location location)
            throws XPathException {
        FocusIterator focus = context.getCurrentIterator();
        for (Item item; (item = focus.next()) != null; ) {
            Rule rule = getRule(item, context);
            if (rule == null) {
                builtInRuleSet.process(item, params, tunnelParams, context, location);
            } else {
                XPathContextMajor c2 = context.newContext();
                // Parameters go only to the built-in rules here; a matched template is applied
                // without them, where Saxon passes them on to it.
                c2.setCurrentTemplateRule(rule);
                ((TemplateRule) rule.getAction()).apply(c2);
            }
        }
    }
}
