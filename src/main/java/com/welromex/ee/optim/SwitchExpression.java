/*
 * Evaluates a choice by looking a value up in a table instead of testing conditions one by one. A
 * SwitchCaseInfo is filled in first: the collation, the shared left-hand expression, the default
 * action, and the parallel lists of case values and actions. makeIndex must then be called on it
 * before the expression is evaluated. The constructor wraps each part in an Operand. At run time,
 * choose atomizes the shared value, looks up its match key in the index and hands back one action.
 * That action is then iterated or processed, and the other actions are never evaluated.
 */
package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;

/**
 * A multi-way branch on one atomic value, made from an xsl:choose whose conditions each compare
 * the same expression with a different constant. The action is found by looking the value up in a
 * hash index, instead of testing the conditions in turn. Exported as switch.
 */
public class SwitchExpression extends Expression {

    /** The parts of a switch, as they are collected before the expression is made. */
    public static class SwitchCaseInfo {
        /**
         * Used for building the index keys and for looking up run-time values, so both are
         * compared under the same collation.
         */
        public StringCollator collation;
        public Expression commonlhs;
        public Expression defaultAction;
        /**
         * values.get(i) and actions.get(i) belong to the same case, so the two lists must have the
         * same length and order.
         */
        public List<AtomicValue> values = new ArrayList<>();
        public List<Expression> actions = new ArrayList<>();
        /**
         * Maps a match key to the position of its case. It stays null until makeIndex runs, and
         * choose depends on it.
         */
        private Map<AtomicMatchKey, Integer> index;

        /**
         * Index the cases by the match keys of their values, in the collation. Where two cases have
         * equal keys, the first is kept, as the first true condition of a choice is taken.
         */
        public void makeIndex() {
            index = new HashMap<>();
            for (int i = 0; i < values.size(); i++) {
                // For values "a", "b", "a" the index becomes a→0 and b→1. The second "a" is
                // ignored, so its action can never be chosen.
                index.putIfAbsent(key(values.get(i)), i);
            }
        }

        /** Values without a timezone are compared as if they had the zero timezone. */
        private AtomicMatchKey key(AtomicValue value) {
            return value.getXPathComparable(false, collation, 0);
        }
    }

    /**
     * Actions are marked as belonging to a choice group because at most one of them is evaluated
     * on each call.
     */
    private static final OperandRole ACTION = new OperandRole(OperandRole.IN_CHOICE_GROUP, OperandUsage.TRANSMISSION);

    private final SwitchCaseInfo info;
    private final Operand valueOp;
    private final Operand defaultOp;
    private final Operand[] actionOps;

    public SwitchExpression(SwitchCaseInfo info) {
        this.info = info;
        // The Atomizer makes sure a single atomic value, not a node, is what gets looked up.
        valueOp = new Operand(this, new Atomizer(info.commonlhs), OperandRole.SINGLE_ATOMIC);
        // With no default, a value that matches no case yields the empty sequence.
        defaultOp = new Operand(this, info.defaultAction == null ? Literal.makeEmptySequence() : info.defaultAction,
                ACTION);
        // actionOps[i] lines up with values[i], so the position stored in the index selects the
        // right operand.
        actionOps = new Operand[info.actions.size()];
        for (int i = 0; i < actionOps.length; i++) {
            actionOps[i] = new Operand(this, info.actions.get(i), ACTION);
        }
    }

    @Override
    public Iterable<Operand> operands() {
        // Operands are listed as the value first, then the default, then the actions in case
        // order.
        List<Operand> operands = new ArrayList<>(List.of(valueOp, defaultOp));
        operands.addAll(List.of(actionOps));
        return operands;
    }

    /** The action of the case whose value equals the atomized value, or else the default action. */
    private Expression choose(XPathContext context) throws XPathException {
        // evaluateItem gives null for an empty value. The next line then skips the lookup and
        // falls to the default.
        AtomicValue value = (AtomicValue) valueOp.getChildExpression().evaluateItem(context);
        // With the index a→0 and b→1, a value of "b" gives 1 and selects actionOps[1], while "c"
        // gives null and selects the default.
        Integer i = value == null ? null : info.index.get(info.key(value));
        return i == null ? defaultOp.getChildExpression() : actionOps[i].getChildExpression();
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return choose(context).iterate(context);
    }

    @Override
    public void process(XPathContext context) throws XPathException {
        choose(context).process(context);
    }

    @Override
    public ItemType getItemType() {
        // The branches may return different kinds of item, so no narrower type is claimed.
        return AnyItemType.getInstance();
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        SwitchCaseInfo copy = new SwitchCaseInfo();
        copy.collation = info.collation;
        copy.commonlhs = info.commonlhs.copy(rebindings);
        // The default is copied from its operand rather than from info, so the copy gets the
        // empty-sequence literal in place of a null default.
        copy.defaultAction = defaultOp.getChildExpression().copy(rebindings);
        // The atomic values are added to the copy's list as the same objects, while the left-hand
        // side and the actions are deep-copied with the rebindings.
        copy.values.addAll(info.values);
        for (Operand action : actionOps) {
            copy.actions.add(action.getChildExpression().copy(rebindings));
        }
        // The copy needs an index of its own before it can be evaluated. It is built from the
        // copied values under the same collation.
        copy.makeIndex();
        return new SwitchExpression(copy);
    }

    @Override
    public String getExpressionName() {
        return "switch";
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("switch", this);
        out.emitAttribute("coll", info.collation.getCollationURI());
        out.setChildRole("value");
        ((Atomizer) valueOp.getChildExpression()).getBaseExpression().export(out);
        out.setChildRole("default");
        defaultOp.getChildExpression().export(out);
        for (int i = 0; i < actionOps.length; i++) {
            out.startElement("case", null);
            // Each case element holds its value as a literal, followed by its action, in the same
            // order as the index positions.
            Literal.makeLiteral(info.values.get(i)).export(out);
            actionOps[i].getChildExpression().export(out);
            out.endElement();
        }
        out.endElement();
    }
}
