/*
 * Holds per-attempt caches for matching the rules of one RuleChain against a context. There are
 * two caches: condition results for shared Preconditions and lazily evaluated Characteristic
 * values, both indexed by slot number.
 */
package com.welromex.ee.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.RuleChain;
import net.sf.saxon.trans.rules.RuleSearchState;

/* An instance of PreconditionMatcher maintains the state needed while trying to match a rule
* which has preconditions.
*/
public class PreconditionMatcher extends RuleSearchState {

    private XPathContext context;
    private Boolean[] conditionState;
    private Object[] characteristics;

    public PreconditionMatcher(ModeEE mode, RuleChain chain, XPathContext context) {
        super(mode);
        this.context = context;
        // Without optimization data, both arrays stay null, and any slot access throws.
        if (chain.optimizationData != null) {
            ModeEE.RuleChainOptimizationData data = (ModeEE.RuleChainOptimizationData)chain.optimizationData;
            conditionState = new Boolean[data.preconditions.size()];
            characteristics = new Object[data.characteristics.size()];
        }

    }

    public Boolean getConditionState(int slot) {
        return conditionState[slot];
    }

    public void setConditionState(int slot, boolean value) {
        conditionState[slot] = value;
    }

    public Object obtainCharacteristic(Characteristic chic) throws XPathException {
        Object val = characteristics[chic.getSlotNumber()];
        // A null slot counts as not yet computed, so an evaluate that returns null is re-run on
        // every call.
        if (val == null) {
            val = chic.evaluate(context);
            characteristics[chic.getSlotNumber()] = val;
        }
        return val;
    }
}
