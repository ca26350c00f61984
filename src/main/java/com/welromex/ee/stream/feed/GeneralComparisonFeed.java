/*
 * Evaluates a general comparison as the streamed operand passes by. The other operand is evaluated
 * once when the feed opens and held as a literal. Each streamed item becomes a singleton literal
 * and is compared with it in a new comparison that keeps the original operator, operand order and
 * comparer. Exactly one boolean goes to the result: TRUE at the first match, or FALSE at close.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * Evaluates a general comparison whose operand number arg is streamed: each streamed item is
 * compared with the other operand, evaluated once. The result, true as soon as some item
 * satisfies the comparison and false at the end otherwise, is sent on once.
 */
public class GeneralComparisonFeed extends ItemFeed {

    /**
     * 0 when the streamed operand is the left-hand side; any other value means the right-hand
     * side.
     */
    private final int arg;
    private Literal other;
    private boolean found;

    public GeneralComparisonFeed(Expression expression, int arg, Feed result, XPathContext context) {
        super(expression, result, context);
        this.arg = arg;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        GeneralComparison gc = (GeneralComparison) getExpression();
        Expression otherOperand = arg == 0 ? gc.getRhsExpression() : gc.getLhsExpression();
        // Materialised once per run, so each streamed item is compared with the same value and the
        // operand is not evaluated again.
        other = Literal.makeLiteral(SequenceExtent.makeSequenceExtent(otherOperand.iterate(getContext())));
        found = false;
    }

    @Override
    public void processItem(Item item) throws XPathException {
        if (!found) {
            GeneralComparison gc = (GeneralComparison) getExpression();
            Literal streamed = Literal.makeLiteral(item);
            // Keeps the original operand order, so an asymmetric operator such as < still applies
            // the right way round.
            GeneralComparison test = arg == 0 ? new GeneralComparison(streamed, gc.getOperator(), other)
                    : new GeneralComparison(other, gc.getOperator(), streamed);
            // Reuses the original comparer, so each per-item test compares values exactly as the
            // whole expression would.
            test.setAtomicComparer(gc.getAtomicComparer());
            // Example: with arg 0, operator > and other operand 4, streamed items 1, 5, 3 give
            // false, then true, which sends TRUE; item 3 is never tested.
            if (test.effectiveBooleanValue(getContext())) {
                found = true;
                getResult().processItem(BooleanValue.TRUE);
            }
        }
    }

    @Override
    public void close() throws XPathException {
        // FALSE is sent only when no item matched, including when the stream was empty.
        if (!found) {
            getResult().processItem(BooleanValue.FALSE);
        }
        super.close();
    }
}
