/*
 * Streams fn:trace by logging each item and selected parent-node event of operand 0 and forwarding
 * it unchanged to the downstream feed. The feed reads its label when it opens and tags every
 * message with a numbered prefix. It keeps a stack of open parent nodes so each end event can
 * report whether a document or an element closed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.functions.Trace;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * Streaming adjunct for the fn:trace() function (not xsl:trace).
 */
public class TraceStreamer extends TransmissionAdjunct implements FeedMaker {

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only the traced sequence, operand 0, goes through TraceFeed; any other operand falls
        // back to the inherited feed maker.
        return arg == 0 ? this : super.getFeedMaker(arg);
    }


    public Feed makeItemFeed(WatchManager watchManager, final Feed out, XPathContext context) throws XPathException {
        return new TraceFeed((SystemFunctionCall) getExpression(), out, context);
    }

    /**
     * This static counter is shared by every TraceFeed, and each new feed takes the next number,
     * so the first two feeds get the prefixes "trace 0: " and "trace 1: ".
     */
    public static int sequenceNr = 0;

    private static class TraceFeed extends ItemFeed {

        String label;
        String prefix = "trace " + sequenceNr++ + ": ";

        Stack<FleetingParentNode> stack = new Stack<FleetingParentNode>();

        public TraceFeed(SystemFunctionCall exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            SystemFunctionCall fnc = (SystemFunctionCall) getExpression();
            Trace function = (Trace) fnc.getTargetFunction();
            // The label is evaluated once, when the feed opens, and is reused by every later
            // message.
            label = fnc.getArg(1).evaluateItem(getContext()).getStringValue();
            emit("open", null);
        }

        @Override
        public void processItem(Item item) throws XPathException {
            emit("item", item);
            getResult().processItem(item);
        }

        @Override
        public void close() throws XPathException {
            emit("close", null);
            getResult().close();
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            if (node.getNodeKind() == Type.DOCUMENT) {
                emit("startDocument", node);
            } else {
                emit("startElement", node);
            }
            // The node is pushed before forwarding so that the matching endSelectedParentNode can
            // pop it and tell which kind of node ended. Start and end calls must pair up.
            stack.push(node);
            return getResult().startSelectedParentNode(node, locationId);
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            FleetingParentNode node = stack.pop();
            if (node.getNodeKind() == Type.DOCUMENT) {
                emit("endDocument", node);
            } else {
                emit("endElement", node);
            }
            getResult().endSelectedParentNode(locationId);
        }

        private void emit(String phase, Item val) {
            // For label "x" in feed 0 the message is "trace 0: x: item". It is written through
            // Trace.traceItem only when the controller is not tracing and a trace-function
            // destination is set.
            String message = prefix + label + ": " + phase;
            Controller controller = getContext().getController();
            if (controller.isTracing()) {
                SystemFunctionCall fnc = (SystemFunctionCall) getExpression();
                Trace targetFunction = (Trace) fnc.getTargetFunction();
            } else {
                Logger out = controller.getTraceFunctionDestination();
                if (out != null) {
                    Trace.traceItem(val, message, out);
                }
            }
        }

    }

}
