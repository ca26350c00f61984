/*
 * Holds what the streaming tests share: one configuration and retained static context, fresh
 * evaluation contexts, a striding static type for the context item, calls to system functions, and
 * literals and item lists built from plain Java values. It also turns results into strings, pushes
 * items through a feed made by a factory and collects the output, and sends parsed XML to a
 * receiver. Tests build expressions with call and literal, set RSC on them, and then either
 * analyse them, evaluate them, or push items through the feeds their adjuncts make.
 */
package com.welromex.ee.stream;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.saxon.Controller;
import net.sf.saxon.dom.DOMSender;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/** What the streaming tests share: the host's part of building expressions, contexts and inputs. */
public final class StreamTests {

    /**
     * One configuration serves every test, but context() makes a new Controller each time, so a
     * trace destination or output resolver that one test sets on its own context stays there.
     */
    public static final EnterpriseConfiguration CONFIG = new EnterpriseConfiguration();
    public static final RetainedStaticContext RSC = new RetainedStaticContext(CONFIG);

    private StreamTests() {
    }

    /**
     * Every call returns a new major context over a new Controller.
     */
    public static XPathContextMajor context() {
        return new XPathContextMajor(new Controller(CONFIG));
    }

    /**
     * The static type of the context item for every streamability check: any node, in the striding
     * posture. This is why a bare . is classed as STRIDING.
     */
    public static ContextItemStaticInfoEE striding() {
        return new ContextItemStaticInfoEE(AnyNodeTest.getInstance(), false, Posture.STRIDING);
    }

    public static Expression call(String function, Expression... args) {
        return SystemFunction.makeCall(function, RSC, args);
    }

    /** Integers, booleans and strings. */
    public static List<Item> items(Object... values) {
        List<Item> items = new ArrayList<>();
        for (Object v : values) {
            // An Integer becomes an Int64Value and a Boolean a BooleanValue; anything else becomes
            // a StringValue of its toString. So items(1, "1") gives an integer and then a string,
            // and a Long or Double also ends up as a string.
            items.add(v instanceof Integer ? new Int64Value((Integer) v)
                    : v instanceof Boolean ? BooleanValue.get((Boolean) v) : new StringValue(v.toString()));
        }
        return items;
    }

    public static Literal literal(Object... values) {
        // With no values this makes an empty-sequence literal, which several tests use as a select
        // they then ignore.
        return Literal.makeLiteral(new SequenceExtent(items(values)));
    }

    public static List<String> strings(List<Item> items) {
        List<String> result = new ArrayList<>();
        for (Item item : items) {
            // Uses toString rather than the string value, so a map appears in expected lists in
            // its printed form, such as map{a:1, b:2}.
            result.add(item.toString());
        }
        return result;
    }

    public static List<String> strings(SequenceIterator iter) throws XPathException {
        List<String> result = new ArrayList<>();
        for (Item item; (item = iter.next()) != null; ) {
            result.add(item.toString());
        }
        return result;
    }

    public static List<String> evaluate(Expression exp) throws XPathException {
        // Evaluates in a fresh context of its own, so nothing a test has set on its context
        // applies here.
        return strings(exp.iterate(context()));
    }

    /** Opens the feed made for a result, pushes the items, closes it and gives the result's items. */
    public static List<String> push(FeedFactory factory, Object... values) throws Exception {
        SequenceOutputter out = new SequenceOutputter(null);
        // The factory gets a DecomposingFeed over the collecting outputter and returns the feed
        // under test. That feed is opened with a new Terminator, given each item and then closed,
        // and only after close is the output read. A feed that emits its result only at close,
        // such as the one for not(), still shows that result.
        Feed feed = factory.make(new DecomposingFeed(out));
        feed.open(new Terminator());
        for (Item item : items(values)) {
            feed.processItem(item);
        }
        feed.close();
        return strings(out.getList());
    }

    public interface FeedFactory {
        /**
         * Receives the downstream feed and builds the feed under test on top of it. It may throw
         * any exception, which push passes on to the test.
         */
        Feed make(Feed out) throws Exception;
    }

    public static void send(String xml, Receiver receiver) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes the parsed DOM carry namespace URIs and local names, which
        // DOMSender passes on to the receiver.
        factory.setNamespaceAware(true);
        new DOMSender(factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))),
                receiver).send();
    }
}
