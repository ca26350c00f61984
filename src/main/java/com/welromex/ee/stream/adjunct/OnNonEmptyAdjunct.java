/*
 * Routes the items and events of xsl:on-non-empty according to whether the enclosing conditional
 * block has already produced content. Once it has, they go straight to the output; before that,
 * they are handed to the block as tentative content. Events arriving before that point are built
 * into a tree whose root becomes tentative content when the builder is closed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;

/**
 * A streaming adjunct for the xsl:on-non-empty instruction.
 *
 */
public class OnNonEmptyAdjunct extends TransmissionAdjunct {

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new ItemFeed(out, context) {
            // out must be the enclosing ConditionalBlockFeed, and isEmpty is read on it at each
            // call.
            final ConditionalBlockAdjunct.ConditionalBlockFeed nextFeed =
                    (ConditionalBlockAdjunct.ConditionalBlockFeed) out;

            private SequenceReceiver builder = null;

            @Override
            public void processItem(Item item) throws XPathException {
                if (!nextFeed.isEmpty()) {
                    out.processItem(item);
                } else {
                    // Items are held by the block, which decides later whether they appear.
                    nextFeed.addTentativeContent(item);
                }
            }

            @Override
            public SequenceReceiver getReceiver() {
                // The builder, once made, is reused for later calls while the block stays empty.
                if (!nextFeed.isEmpty()) {
                    return out.getReceiver();
                } else if (builder != null) {
                    return builder;
                }
                // A new tree builder whose close hands the built root to the block instead of
                // passing a close event on.
                final TinyBuilder tb = new TinyBuilder(getPipelineConfiguration());
                TreeReceiver tr = new TreeReceiver(tb);
                builder = new ProxyReceiver(tr) {
                    @Override
                    public void close() throws XPathException {
                        nextFeed.addTentativeContent(tb.getCurrentRoot());
                    }
                };
                try {
                    builder.open();
                } catch (XPathException e) {
                    // A failure to open the builder becomes an unchecked AssertionError, since
                    // getReceiver cannot throw XPathException.
                    throw new AssertionError(e);
                }
                return builder;
            }
        };
    }
}
