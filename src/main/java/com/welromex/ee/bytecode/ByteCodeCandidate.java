/*
 * Wraps an expression as a single operand and forwards item type, iteration and single-item
 * evaluation to it unchanged, so marking a subtree does not alter its results before any
 * compilation happens.
 */
package com.welromex.ee.bytecode;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/**
 * Marks a subtree as a candidate for compilation to byte code. Until it is compiled, it
 * evaluates its base expression.
 */
public class ByteCodeCandidate extends Expression {

    private final Operand base;

    public ByteCodeCandidate(Expression base) {
        // The wrapper is registered as the operand's parent, which lets tree walks through
        // operands() reach the base.
        this.base = new Operand(this, base, OperandRole.ATOMIC_SEQUENCE);
    }

    public Expression getBaseExpression() {
        return base.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(base);
    }

    @Override
    public ItemType getItemType() {
        return getBaseExpression().getItemType();
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return getBaseExpression().iterate(context);
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        return getBaseExpression().evaluateItem(context);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        // The base is copied with the same rebindings and wrapped again, so a copy is still marked
        // as a candidate.
        return new ByteCodeCandidate(getBaseExpression().copy(rebindings));
    }
}
