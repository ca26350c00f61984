package com.welromex.ee.optim;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.SequenceExtent;

/**
 * Iterator that evaluates an expression once for each item of the context iterator, using a pool
 * of threads, and delivers the results for each input item in input order. The action for one input
 * item may return a sequence of items, so the action of next() may be to fetch the next item from
 * the subsidiary iterator
 */

public final class MultithreadedContextMappingIterator implements SequenceIterator {
    // the Iterator over the remaining origin nodes
    private FocusIterator base;
    // The object that maps input nodes onto output Sequence
    private Expression action;
    // The saved context object
    private XPathContextMinor context;
    // the iterator over the output sequence results from a single input node,
    // or null if there is currently no such iterator
    private SequenceIterator stepIterator = null;
    private int threads;

    private LastPositionFinder lastPositionFinder;

    private ExecutorService service;
    private BlockingQueue<Future<Sequence>> resultQueue = new LinkedBlockingQueue<Future<Sequence>>();

    public MultithreadedContextMappingIterator(Expression action, XPathContextMinor context, int threads) throws XPathException {
        this.base = context.getCurrentIterator();
        this.action = action;
        this.context = context;
        this.threads = threads;

        // Worker threads read last() through this finder, not from base directly.
        lastPositionFinder = new LastPositionFinder() {
            // synchronized because it may be called from several worker threads
            @Override
            public synchronized int getLength() throws XPathException {
                return context.getLast();
            }
        };

        // Executors.newFixedThreadPool rejects a threads value below 1 with
        // IllegalArgumentException.
        service = Executors.newFixedThreadPool(threads);

        // Submits up to threads items ahead; for example, threads = 4 submits at most 4 here.
        for (int n = 0; n++ < threads; ) {
            Item item = base.next();
            if (item == null)
                break;
            mapOneItem(context);
        }
    }

    /*@Nullable*/
    public Item next() throws XPathException {
        while (true) {
            if (stepIterator != null) {
                Item nextItem = stepIterator.next();
                if (nextItem != null) {
                    return nextItem;
                } else {
                    stepIterator = null;
                }
            }
            // stepIterator is null: move to the next node, any nodes left?
            Future<Sequence> future = resultQueue.poll();
            // Futures are taken in submission order, so output follows input order whatever order
            // the workers finish in. An empty queue is treated as end of output, and close() then
            // releases the base and the pool.
            if (future == null) {
                // end of result
                close();
                return null;
            } else {
                try {
                    // Blocks until this item's task has finished. A wrapped XPathException is
                    // rethrown as itself, so its error code is kept.
                    stepIterator = future.get().iterate();
                } catch (InterruptedException e) {
                    throw new XPathException(e);
                } catch (ExecutionException e) {
                    if (e.getCause() instanceof XPathException) {
                        throw (XPathException)e.getCause();
                    }
                    throw new XPathException(e);
                 }

                if (stepIterator == null) {
                    return null;
                }
                // Each consumed result is replaced by one newly submitted item, keeping the number
                // of tasks in flight constant. Once base.current() is null, the base is not read
                // again.
                if (base.current() != null) {
                    Item item = base.next();
                    if (item != null) {
                        mapOneItem(context);
                    }
                }
                Item nextItem = stepIterator.next();
                if (nextItem != null) {
                    return nextItem;
                }
                stepIterator = null;
            }
        }
    }

    public void close() {
        base.close();
        service.shutdown();
    }

    /**
     * Advertises no lookahead or last-position capability.
     */
    public int getProperties() {
        return 0;
    }

    /**
     * Snapshots the current item and position of the shared base into a ManualIterator, so the
     * task keeps its own focus while base moves on. Each task also gets its own thread context and
     * SequenceOutputter.
     */
    private void mapOneItem(XPathContextMinor context) throws XPathException {
        final XPathContext threadContext = XPathContextMajor.newThreadContext(context);
        final FocusIterator base = context.getCurrentIterator();

        final ManualIterator manualIterator = new ManualIterator(base.current(), base.position());
        manualIterator.setLastPositionFinder(lastPositionFinder);

        threadContext.setCurrentIterator(manualIterator);

        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        final SequenceOutputter outputter = new SequenceOutputter(pipe);
        threadContext.setReceiver(outputter);

        Future<Sequence> future = service.submit(new CallableAction(threadContext));
        resultQueue.add(future);

    }

    private class CallableAction implements Callable<Sequence> {

        private XPathContext context;

        public CallableAction(XPathContext context) {
            this.context = context;
        }

        @Override
        public Sequence call() throws XPathException {
            // The result is fully materialized on the worker thread, so no evaluation is left for
            // the consuming thread.
            return SequenceExtent.makeSequenceExtent(action.iterate(context));

        }
    }
}
