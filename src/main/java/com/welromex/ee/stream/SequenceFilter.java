/*
 * Passes on only those items for which a filter condition holds: each item given to write becomes
 * the sole context item of a fresh context, the filter's effective boolean value is evaluated
 * there, and items yielding true go to the downstream writer in their original order.
 */
package com.welromex.ee.stream;

import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * A SequenceFilter applies a filter condition to items received from a sequence
 */

public class SequenceFilter extends SequenceWriter {
    
    private SequenceWriter writer;
    private XPathContext context;
    private Expression filter;

    public SequenceFilter(SequenceWriter out, XPathContext context, Expression filter) {
        super(out.getPipelineConfiguration());
        writer = out;
        this.context = context;
        this.filter = filter;        
    }

    @Override
    public void write(Item item) throws XPathException {
        // A new context per item keeps the focus set below from changing the shared context.
        XPathContext newContext = context.newContext();
        ManualIterator iter = new ManualIterator(item);
        newContext.setCurrentIterator(iter);
        if (filter.effectiveBooleanValue(newContext)) {
            writer.write(item);
        }
    }

}
