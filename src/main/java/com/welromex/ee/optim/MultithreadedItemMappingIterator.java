/*
 * Maps each base item through an ItemMappingFunction on a fixed pool sized to the available
 * processors, while still returning results in input order. Each submitted task's Future goes onto
 * a FIFO queue, and next() always waits on the oldest one. A slow early item therefore holds back
 * faster later ones. A null mapping result is wrapped as a NullItem so it can travel through the
 * queue and then be skipped.
 */
package com.welromex.ee.optim;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

/**
 * A subclass of ItemMappingIterator that multithreads the mapping function,
 * using one thread per available processor.
 */

public class MultithreadedItemMappingIterator extends ItemMappingIterator {

    private ExecutorService service;
    private BlockingQueue<Future<Item>> resultQueue = new LinkedBlockingQueue<Future<Item>>();

    public MultithreadedItemMappingIterator(SequenceIterator base, ItemMappingFunction action) throws  XPathException {
        super(base, action);

        int maxThreads = Runtime.getRuntime().availableProcessors();
        maxThreads = maxThreads>0 ? maxThreads: 1;
        service = Executors.newFixedThreadPool(maxThreads);

        // Prefetches maxThreads - 1 items. With 4 processors n takes the values 1, 2 and 3, so
        // three tasks are queued, and next() then submits one more before waiting. With one
        // processor nothing is prefetched.
        for (int n = 0; ++n < maxThreads; ) {
            Item item = base.next();
            if (item == null)
                break;
            mapOneItem(item);
        }
    }

    @Override
    public Item next() throws XPathException {
        while (true) {
            // Submitting the next input before blocking keeps the pool busy while the head result
            // is awaited.
            Item nextIn = getBaseIterator().next();
            if (nextIn != null) {
                mapOneItem(nextIn);
            }
            try {
                Future<Item> future = resultQueue.poll();
                // The queue can only be empty here if the base returned null just above, so every
                // result has been delivered and the pool is shut down.
                if (future == null) {
                    service.shutdown();
                    return null;
                }
                Item result = future.get();
                // Marker results are dropped and the loop moves on to the next queued future.
                if (!(result instanceof NullItem)) {
                    return result;
                }
            } catch (InterruptedException e) {
                throw new XPathException(e);
            } catch (ExecutionException e) {
                // An XPathException thrown by the mapping function is rethrown as it is rather
                // than wrapped.
                if (e.getCause() instanceof XPathException) {
                    throw (XPathException)e.getCause();
                }
                throw new XPathException(e);
            }
        }
    }

    @Override
    public void close() {
        super.close();
        service.shutdown();
    }

    private void mapOneItem(Item in) throws XPathException {
        Future<Item> future = service.submit(new CallableAction(getMappingFunction(), in));
        resultQueue.add(future);
    }

    /**
     * Runs on a pool thread, so mapItem may be called for several inputs at the same time.
     */
    private static class CallableAction implements Callable<Item> {
        private ItemMappingFunction action;
        private Item input;

        public CallableAction(ItemMappingFunction action, Item input) {
            this.action = action;
            this.input = input;
        }

        @Override
        public Item call() throws XPathException {
            Item out = action.mapItem(input);
            if (out == null) {
                return new NullItem(true);
            } else {
                return out;
            }
        }
    }

    // Marker returned when the mapping function maps an input item to nothing
    private static class NullItem extends ObjectValue<Boolean> {

        public NullItem(Boolean success) {
            super(success);
        }
    }
}
