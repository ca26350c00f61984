package com.welromex.ee.stream;

import com.welromex.ee.trans.Outcome;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
 * A PushToPull is responsible for streaming the results of a pushable expression to produce a (potentially lazy) sequence iterator.
 * It does this by creating a thread to perform the evaluation, and delivering the results via a blocking queue.
 */

public class PushToPull  {

    // The producer and the consumer share a queue between them.

    /**
     * A push expression is one that can be evaluated by creating a Receiver and pushing events to it
     */

    public interface Pusher {
        void push(XPathContext context) throws XPathException;
    }

    private Pusher expression;
    private XPathContext context;
    /**
     * The queue holds at most 50 outcomes, so the producer thread blocks in put() once it is 50
     * items ahead of the consumer. This keeps memory bounded for long sequences.
     */
    private final BlockingQueue<Outcome<Item>> queue = new ArrayBlockingQueue<Outcome<Item>>(50);
    /**
     * This is a private instance that is compared by identity in next(). A result item whose
     * string value is also "finished" is therefore never taken as the end of the sequence.
     */
    private final Item stopper = new StringValue("finished");

    /**
     * Create the PushToPull object
     * @param expression the expression to be pushed and pulled
     * @param context the dynamic context for execution
     */

    public PushToPull(Pusher expression, XPathContext context){
        this.expression = expression;
        this.context = context;
    }

    private class QueueWriter extends SequenceWriter {

        public QueueWriter(PipelineConfiguration pipe) {
            super(pipe);
        }

        @Override
        public void write(Item item) throws XPathException {
            // Checking the interrupt flag before every put stops the producer promptly once
            // close() has been called, even when the queue still has room.
            if (Thread.currentThread().isInterrupted()) {
                throw new QuitParsingException(true);
            }
            try {
                queue.put(new Outcome<Item>(item));
            } catch (InterruptedException e) {
                throw new QuitParsingException(true);
            }
        }

        /**
         * Notify that an error has occurred
         * @param exception the error to be reported.
         */

        public void notify(XPathException exception) {
            try {
                // Unread items are discarded so the error is the next outcome the consumer sees.
                // Clearing first also frees space, so the put does not wait behind a full queue.
                queue.clear();
                queue.put(new Outcome<Item>(exception));
            } catch (InterruptedException e) {
                // no action
            }
        }


    }

    /**
     * Provider class to do the actual pushing. This is run as a separate thread.
     */

    private class Provider implements Runnable {

        public void run() {
            PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
            QueueWriter writer = new QueueWriter(pipe);
            XPathContext minorContext = context.newMinorContext();
            minorContext.setReceiver(writer);
            try {
                expression.push(minorContext);
                writer.write(stopper);
            } catch (QuitParsingException quit) {
                // A quit that the consumer did not request still ends the sequence normally with
                // the stopper. After close() nobody reads the queue, so no stopper is written
                // then.
                if (!quit.isNotifiedByConsumer()) {
                    try {
                        writer.write(stopper);
                    } catch (XPathException e) {
                        e.printStackTrace();
                    }
                }
            } catch (XPathException err) {
                writer.notify(err);
            } catch (RuntimeException err) {
                writer.notify(new XPathException(err));
            }
        }
    }


    /**
     * Get an iterator over the result sequence
     * @return the result sequence in the form of an iterator
     * @throws XPathException if the iterator cannot be created.
     */

    public SequenceIterator getIterator() throws XPathException {
        // Every call starts a new producer thread, and all of them share the one queue of this
        // object.
        Thread provider = new Thread(new Provider());
        provider.start();
        return new SequenceIterator() {

            boolean allDone = false;

            /**
             * Get the next item in the sequence
             *
             * @return the next item, or null if there are no more items.
             * @throws net.sf.saxon.trans.XPathException
             *          in the event of a dynamic error
             */
            public Item next() throws XPathException {
                // Once the stopper has been seen or close() has been called, next() returns null
                // without touching the queue, so it never blocks waiting for a producer that has
                // finished.
                if (allDone) {
                    return null;
                }
                try {
                    Outcome<Item> next = queue.take();
                    if (next.isSuccess()) {
                        Item item = next.getResult();
                        if (item == stopper) {
                            allDone = true;
                            return null;
                        } else {
                            return item;
                        }
                    } else {
                        // A failure outcome rethrows the producer's error on the consumer thread.
                        throw XPathException.makeXPathException(next.getException());
                    }
                } catch (InterruptedException e) {
                    throw new XPathException(e);
                }
            }

            /**
             * Test what properties (specifically, grounded, last, lookahead etc) the iterator has.
             * This is for optimization purposes only, and it is acceptable to return 0 (which is
             * always safe).
             */

            public int getProperties() {
                return 0;
            }

            /**
             * Close down the thread associated with this push-to-pull converter
             */

            public void close() {
                // allDone is set before the interrupt so that any later call to next() returns
                // null at once.
                allDone = true;
                provider.interrupt();
            }
        };

    }

}
