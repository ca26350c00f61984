/*
 * Checks PushToPull, which lets a consumer pull, through a SequenceIterator, the items a producer
 * pushes to the receiver of the context it is given. It also checks one SequenceFilter. Each test
 * gives PushToPull a producer lambda and takes its iterator. The tests cover item order, the end
 * of the sequence, how checked and unchecked producer errors reach the consumer, and whether
 * closing the iterator ends a producer that never stops. The filter test writes items straight
 * into a SequenceFilter whose output a DecomposingFeed collects in a SequenceOutputter.
 */
package com.welromex.ee.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.ee.stream.feed.DecomposingFeed;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

import org.junit.jupiter.api.Test;

class PushToPullTest {

    /**
     * JUnit Jupiter makes a new instance for each test method by default, so each test gets its
     * own context and Controller.
     */
    final XPathContextMajor context = StreamTests.context();

    /**
     * Returns at most max items, as strings. When it stops at max, the rest of the sequence is
     * left unread, which lets a test take two items from an endless producer.
     */
    static List<String> pull(SequenceIterator iter, int max) throws XPathException {
        List<String> items = new ArrayList<>();
        // The size check comes before next(), so no item is requested once max items are in hand.
        for (Item item; items.size() < max && (item = iter.next()) != null; ) {
            items.add(item.getStringValue());
        }
        return items;
    }

    @Test
    void pushedItemsArePulledInOrder() throws XPathException {
        SequenceIterator iter = new PushToPull(c -> {
            for (int i = 1; i <= 200; i++) {
                c.getReceiver().append(new Int64Value(i));
            }
        }, context).getIterator();
        List<String> items = pull(iter, 1000);
        assertEquals(200, items.size());
        assertEquals("1", items.get(0));
        assertEquals("200", items.get(199));
        // Once all 200 items are taken, next() keeps returning null instead of failing.
        assertNull(iter.next());
    }

    @Test
    void theProducersErrorReachesTheConsumer() throws XPathException {
        SequenceIterator iter = new PushToPull(c -> {
            c.getReceiver().append(new Int64Value(1));
            // The item pushed before the throw may reach the consumer first, but a later next()
            // must raise the producer's XPathException, so pull as a whole throws with code
            // XTDE0001.
            throw new XPathException("no more", "XTDE0001");
        }, context).getIterator();
        XPathException e = assertThrows(XPathException.class, () -> pull(iter, 1000));
        assertEquals("XTDE0001", e.getErrorCodeQName().getLocalPart());
    }

    @Test
    void theProducersRuntimeErrorReachesTheConsumer() throws XPathException {
        SequenceIterator iter = new PushToPull(c -> {
            throw new IllegalStateException("broken");
        }, context).getIterator();
        // The producer throws an unchecked exception before pushing anything. The consumer must
        // get an XPathException that carries it as its cause rather than wait forever, and the
        // preemptive timeout turns such a hang into a test failure.
        XPathException e = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(XPathException.class, () -> pull(iter, 1000)));
        assertInstanceOf(IllegalStateException.class, e.getCause());
    }

    @Test
    void closingStopsTheProducer() throws Exception {
        CountDownLatch stopped = new CountDownLatch(1);
        // The loop never ends by itself, so only closing the iterator can stop it. The finally
        // block counts down the latch however the loop exits.
        SequenceIterator iter = new PushToPull(c -> {
            try {
                for (int i = 1; ; i++) {
                    c.getReceiver().append(new Int64Value(i));
                }
            } finally {
                stopped.countDown();
            }
        }, context).getIterator();
        assertEquals(List.of("1", "2"), pull(iter, 2));
        // After close, next() gives null. The latch then shows that the producer's loop really
        // ended within five seconds.
        iter.close();
        assertNull(iter.next());
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
    }

    @Test
    void aSequenceFilterPassesTheItemsThatSatisfyItsCondition() throws XPathException {
        SequenceOutputter out = new SequenceOutputter(null);
        // The condition is . = ("b", "c"), a general comparison, so an item passes if it equals
        // any item of the literal. For a, b, c, b, d this drops a and d and keeps both b items in
        // input order.
        SequenceFilter filter = new SequenceFilter(new StreamingSequenceWriter(null, new DecomposingFeed(out)), context,
                new GeneralComparison(new ContextItemExpression(), Token.EQUALS, StreamTests.literal("b", "c")));
        for (Item item : StreamTests.items("a", "b", "c", "b", "d")) {
            filter.write(item);
        }
        assertEquals(List.of("b", "c", "b"), StreamTests.strings(out.getList()));
    }
}
