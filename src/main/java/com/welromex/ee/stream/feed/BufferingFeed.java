/*
 * Collects every item it is given. On close, it puts a literal holding a copy of the buffer in
 * place of each ConsumingOperand child and evaluates the whole expression once for each such
 * operand. It restores the original child even when the evaluation fails.
 */
package com.welromex.ee.stream.feed;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.ConsumingOperand;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * Buffers the streamed items of the expression's consuming operand; at the end it evaluates the
 * expression with the buffered items in place of that operand.
 */
public class BufferingFeed extends ItemFeed {

    private final List<Item> buffer = new ArrayList<>();

    public BufferingFeed(Expression expression, Feed result, XPathContext context) {
        super(expression, result, context);
    }

    @Override
    public void processItem(Item item) {
        buffer.add(item);
    }

    @Override
    public void close() throws XPathException {
        for (Operand o : getExpression().operands()) {
            Expression consuming = o.getChildExpression();
            if (consuming instanceof ConsumingOperand) {
                // The literal holds a copy, so clearing the buffer below leaves the literal's
                // contents unchanged.
                o.setChildExpression(Literal.makeLiteral(new SequenceExtent(new ArrayList<>(buffer))));
                try {
                    processItems(getExpression().iterate(getContext()), getResult());
                } finally {
                    o.setChildExpression(consuming);
                }
            }
        }
        // The buffer is emptied before the base close, so no items are kept after this point.
        buffer.clear();
        super.close();
    }
}
