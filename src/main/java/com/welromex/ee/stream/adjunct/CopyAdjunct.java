/*
 * Streams xsl:copy through CopyFeed, which gets a start and an end callback for each context node.
 * processLeft starts a shallow copy of an element or document: it chooses the output receiver and,
 * when types are not preserved, puts a validator in front of it. Other node kinds are copied whole
 * at that point. Items arriving between the two callbacks go through processItem to the same
 * receiver, and processRight closes the element or document. The receiver and nodeKind fields
 * carry this state from processLeft to the later calls, and processRight relies on processLeft
 * having set them.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ComplexNodeEventFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Copy;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationException;

/**
 * A "CopyAdjunct" is a StreamingAdjunct that describes a Copy expression operating in
 * streaming mode. Element and document nodes are copied as start and end events around
 * their content; other nodes are copied directly.
 */
public class CopyAdjunct extends StreamingAdjunct implements FeedMaker {

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new CopyFeed(watchManager, (Copy) getExpression(), out, context);
    }

    /**
     * Holds the receiver and node kind as state shared by the start, content and end callbacks for
     * one copied node.
     */
    private static class CopyFeed extends ComplexNodeEventFeed {

        WatchManager watchManager;
        XPathContext context;
        int nodeKind;
        /**
         * The receiver the start event was written to; processItem and processRight use the same
         * one, so start and end events pair up.
         */
        SequenceReceiver receiver;

        public CopyFeed(WatchManager watchManager, Copy expression, Feed result, XPathContext context) throws XPathException {
            super(expression, result, context);
            this.watchManager = watchManager;
        }

        protected void processLeft(XPathContext context) throws XPathException {
            Item item = context.getContextItem();
            Copy expression = (Copy) getExpression();
            // Only a FleetingParentNode context item is handled here; any other item leaves
            // receiver and nodeKind unchanged.
            if (item instanceof FleetingParentNode) {
                NodeInfo node = (NodeInfo) item;
                nodeKind = node.getNodeKind();
                switch (nodeKind) {
                    case Type.ELEMENT: {
                        NodeName elemName = NameOfNode.makeName(node);
                        // Under Validation.PRESERVE the element is annotated AnyType; otherwise it
                        // is annotated Untyped.
                        SchemaType typeCode = expression.getValidationAction() == Validation.PRESERVE ? AnyType.getInstance() : Untyped.getInstance();
                        int properties = expression.isInheritNamespacesToChildren() ? 0 : 128;
                        receiver = getResult().getReceiver();
                        // When types are not preserved, the receiver is wrapped in an element
                        // validator that takes the copied element's name as its top-level element.
                        // A ValidationException is reported through dynamicError, and the
                        // unwrapped receiver is kept.
                        if (!expression.isPreservingTypes()) {
                            Controller controller = context.getController();
                            assert controller != null;
                            ParseOptions options = new ParseOptions(expression.getValidationOptions());
                            options.setTopLevelElement(elemName.getStructuredQName());
                            try {
                                receiver = context.getConfiguration().getElementValidator(receiver, options, expression.getLocation());
                            } catch (ValidationException e) {
                                dynamicError(e);
                            }
                        }
                        // startElement and endElement are sent as tree events, so any receiver
                        // that is not already a TreeReceiver gets wrapped in one.
                        if (!(receiver instanceof TreeReceiver)) {
                            receiver = new TreeReceiver(receiver);
                        }
                        // A base URI is supplied only when the receiver has none.
                        if (receiver.getSystemId() == null) {
                            receiver.setSystemId(expression.getNewBaseURI(context, node));
                        }
                        receiver.startElement(elemName, typeCode, expression.getLocation(), properties);
                        // Namespace nodes are written straight after startElement, before any
                        // content.
                        expression.outputNamespaceNodes(context, receiver, elemName, node);
                        break;
                    }
                    case Type.DOCUMENT: {
                        receiver = getResult().getReceiver();
                        int properties = 0;
                        if (!expression.isPreservingTypes()) {
                            Controller controller = context.getController();
                            Configuration config = controller.getConfiguration();
                            ParseOptions options = new ParseOptions(expression.getValidationOptions());
                            // NoElementsSpaceStrippingRule keeps all whitespace in the copied
                            // document's content.
                            options.setSpaceStrippingRule(NoElementsSpaceStrippingRule.getInstance());
                            // On this path the document validator is always wrapped in a
                            // TreeReceiver.
                            receiver = new TreeReceiver(config.getDocumentValidator(receiver, node.getBaseURI(), options, expression.getLocation()));
                        } else if (!(receiver instanceof TreeReceiver)) {
                            receiver = new TreeReceiver(receiver);
                        }
                        receiver.startDocument(properties);
                        break;
                    }
                    default:
                        // Other node kinds are copied whole here, running tail calls in a loop
                        // until none remain; any error is given the instruction's location before
                        // it is rethrown.
                        try {
                            TailCall tc = expression.processLeavingTail(context, node);
                            while (tc != null) {
                                tc = tc.processLeavingTail();
                            }
                            break;
                        } catch (XPathException err) {
                            err.maybeSetLocation(expression.getLocation());
                            throw err;
                        }
                }
            }
        }

        protected void processRight(XPathContext context) throws XPathException {
            try {
                // Only element and document copies have an end event; for any other kind nothing
                // is written.
                if (nodeKind == Type.DOCUMENT) {
                    receiver.endDocument();
                } else if (nodeKind == Type.ELEMENT) {
                    receiver.endElement();
                }
            } catch (XPathException e) {
                dynamicError(e);
            }
        }

        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            return null;
        }

        public void processItem(Item item) throws XPathException {
            if (!hasFailed()) {
                // Content can arrive before any start callback has set the receiver, so the result
                // feed's receiver is fetched when first needed.
                if (receiver == null) {
                    receiver = getResult().getReceiver();
                }
                try {
                    receiver.append(item);
                } catch (XPathException e) {
                    dynamicError(e);
                }
            }
        }

        public SequenceReceiver getReceiver() {
            // Null until processLeft or processItem has set it.
            return receiver;
        }
    }
}
