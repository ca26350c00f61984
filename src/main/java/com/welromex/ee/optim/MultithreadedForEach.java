/*
 * Specialises the for-each instruction so that its action is evaluated for the selected items on a
 * pool of worker threads. Scheduling and in-order delivery of results are left to
 * MultithreadedContextMappingIterator. Both push evaluation (processLeavingTail) and pull
 * evaluation (iterate) first turn the threads expression into a pool size. They then wrap the
 * select sequence in a focus-tracking iterator that the mapper reads its inputs from. Optimisation
 * marks enclosing let-bound variables that the action uses for eager evaluation.
 */
package com.welromex.ee.optim;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

public class MultithreadedForEach extends ForEach {

    public MultithreadedForEach(Expression select, Expression action, boolean containsTailCall, Expression threads) {
        super(select, action, false, threads);
    }

    @Override
    public boolean isMultiThreaded(Configuration config) {
        return true;
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        Expression optimized = super.optimize(visitor, contextInfo);
        // If the superclass rewrote this node into something else, that replacement is returned as
        // it is and no let-bindings are adjusted.
        if (optimized != this) {
            return optimized;
        }
        // Walks every ancestor up to the root. Each LetExpression whose variable the action
        // references is switched to eager evaluation, so the bound value is computed before the
        // loop starts rather than on first reference from inside a worker thread.
        Expression e = getParentExpression();
        while (e != null) {
            if (e instanceof LetExpression && ExpressionTool.dependsOnVariable(
                    getAction(), new Binding[]{(LetExpression)e})) {
                ((LetExpression) e).setNeedsEagerEvaluation(true);
            }
            e = e.getParentExpression();
        }
        return this;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        MultithreadedForEach result = new MultithreadedForEach(
                getSelect().copy(rebindings),
                getAction().copy(rebindings),
                containsTailCall,
                getThreads());
        // Carries over the instruction flag, which the constructor does not set.
        result.setInstruction(isInstruction());
        return result;
    }

    @Override
    public int getImplementationMethod() {
        return PROCESS_METHOD;
    }

    @Override
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        // Items are appended to the caller's receiver in the order the mapper returns them, which
        // is the selection order. c2 exists only to hold the focus iterator the mapper reads from.
        SequenceReceiver out = context.getReceiver();
        XPathContextMajor c2 = context.newContext();

        FocusIterator iter = new FocusTrackingIterator(getSelect().iterate(context));
        c2.setCurrentIterator(iter);

        final int maxThreads = evaluateThreads(context);
        MultithreadedContextMappingIterator mapper = new MultithreadedContextMappingIterator(getAction(), c2, maxThreads);
        Item item;
        try {
            while ((item = mapper.next()) != null) {
                out.append(item);
            }
        } finally {
            // Closing in finally shuts the worker pool down even when an action or the receiver
            // throws.
            mapper.close();
        }
        // Null means no tail call is left for the caller to run.
        return null;
    }

    private int evaluateThreads(XPathContext context) throws XPathException {
        int threads = 0;
        // With no threads expression the loop runs with a pool of one worker thread.
        if (getThreads() == null) {
            return 1;
        }
        CharSequence threadsValue = getThreads().evaluateAsString(context);
        try {
            // For example, the string "4" gives 4, while "four" or " 4" (with a leading space)
            // fails here and is reported at this instruction's location. Zero or negative values
            // are not checked here; Executors.newFixedThreadPool rejects them with
            // IllegalArgumentException.
            threads = Integer.parseInt(threadsValue.toString());
        } catch (NumberFormatException e) {
            XPathException err = new XPathException("Value of 'threads' is not an integer (" + threadsValue + ")");
            err.setLocation(getLocation());
            err.setXPathContext(context);
            throw err;
        }
        return threads;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        final int threads = evaluateThreads(context);
        // Pull evaluation uses a minor context. The returned iterator shuts its pool down when
        // next reaches the end or when close is called.
        XPathContextMinor c2 = context.newMinorContext();
        c2.setCurrentIterator(new FocusTrackingIterator(getSelect().iterate(context)));
        return new MultithreadedContextMappingIterator(getAction(), c2, threads);

    }

    @Override
    public String getExpressionName() {
        return "multithreadedForEach";
    }

    @Override
    protected void explainThreads(ExpressionPresenter out) throws XPathException {
        out.setChildRole("threads");
        getThreads().export(out);
    }
}
