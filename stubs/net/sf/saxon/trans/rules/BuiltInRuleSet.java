/* Stand-in for the host engine's BuiltInRuleSet: what a mode does with an item that no rule matches. */
package net.sf.saxon.trans.rules;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public interface BuiltInRuleSet {

    /**
     * The actions for an element or document node: 1 copy it deeply, 3 skip it, 4 fail, 5 copy it
     * shallowly and apply templates to its children; otherwise 6 apply templates to its
     * attributes and 7 to its children.
     */
    int[] getActionForParentNodes(int nodeKind);

    void process(Item item, ParameterSet params, ParameterSet tunnelParams, XPathContext context, Location location)
            throws XPathException;
}
