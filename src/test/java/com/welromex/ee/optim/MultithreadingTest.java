/*
 * Tests the multithreaded for-each and the multithreaded item-mapping iterator for output order,
 * dropped nulls and cleanup when the action fails. Each for-each runs twice: in push mode it
 * writes to a SequenceOutputter set as the context's receiver, and in pull mode it is read through
 * iterate. Both modes must give the action's results in input order, whatever the thread count.
 */
package com.welromex.ee.optim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;

class MultithreadingTest {

    /**
     * Builds the integers 1 to n as Int64Value items; n of zero or less gives an empty list.
     */
    static List<Item> numbers(int n) {
        List<Item> items = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            items.add(new Int64Value(i));
        }
        return items;
    }

    static List<String> strings(SequenceIterator iter) throws XPathException {
        List<String> result = new ArrayList<>();
        for (Item item; (item = iter.next()) != null; ) {
            result.add(item.getStringValue());
        }
        return result;
    }

    @Test
    void forEachGivesTheActionsResultsInInputOrderForAnyNumberOfThreads() throws Exception {
        Controller controller = new Controller(new Configuration());
        // The action is the context item, so each output equals its input and the expected strings
        // are "1" to "20".
        List<String> expected = strings(new ListIterator(numbers(20)));
        // Runs with one thread, with four threads and with no thread-count expression at all
        // (null). Each run gets a fresh context and outputter so that results from different runs
        // do not mix.
        for (String threads : new String[]{"1", "4", null}) {
            XPathContextMajor context = new XPathContextMajor(controller);
            SequenceOutputter out = new SequenceOutputter(controller.makePipelineConfiguration());
            context.setReceiver(out);
            MultithreadedForEach forEach = new MultithreadedForEach(Literal.makeLiteral(new SequenceExtent(numbers(20))),
                    new ContextItemExpression(), false, threads == null ? null : Literal.makeLiteral(new StringValue(threads)));
            forEach.processLeavingTail(context);
            assertEquals(expected, strings(out.getSequence().iterate()), "threads=" + threads);
            assertEquals(expected, strings(forEach.iterate(context)), "threads=" + threads);
        }
    }

    @Test
    void anErrorInTheActionStillReleasesTheInput() throws Exception {
        Controller controller = new Controller(new Configuration());
        XPathContextMajor context = new XPathContextMajor(controller);
        context.setReceiver(new SequenceOutputter(controller.makePipelineConfiguration()));
        // A one-element array, so the anonymous iterator can record close from inside; a captured
        // local would have to be effectively final.
        boolean[] closed = {false};
        Expression select = new ContextItemExpression() {
            public SequenceIterator iterate(XPathContext c) {
                return new ListIterator(numbers(3)) {
                    public void close() {
                        closed[0] = true;
                    }
                };
            }
        };
        Expression failing = new ContextItemExpression() {
            public SequenceIterator iterate(XPathContext c) throws XPathException {
                throw new XPathException("failed");
            }
        };
        // The action fails on every item. The test expects processLeavingTail to throw and the
        // select iterator to have been closed anyway.
        MultithreadedForEach forEach = new MultithreadedForEach(select, failing, false, null);
        assertThrows(XPathException.class, () -> forEach.processLeavingTail(context));
        assertTrue(closed[0]);
    }

    @Test
    void itemMappingKeepsInputOrderAndDropsNulls() throws Exception {
        // Multiples of 3 map to null and are dropped; the rest map to ten times their value, so
        // inputs 1, 2, 3, 4 give 10, 20, 40 in that order.
        SequenceIterator mapped = new MultithreadedItemMappingIterator(new ListIterator(numbers(50)), item -> {
            long v = Long.parseLong(item.getStringValue());
            return v % 3 == 0 ? null : new Int64Value(v * 10);
        });
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 50; i++) {
            if (i % 3 != 0) {
                expected.add(Integer.toString(i * 10));
            }
        }
        assertEquals(expected, strings(mapped));
    }
}
