/* Stand-in for the host engine's RuleSetWithWarnings: a built-in rule set that warns when it is used. */
package net.sf.saxon.trans.rules;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;

public abstract class RuleSetWithWarnings implements BuiltInRuleSet {

    public abstract void outputWarning(Item item, XPathContext context);
}
