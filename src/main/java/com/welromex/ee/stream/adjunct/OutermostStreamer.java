/*
 * Streams outermost() by filtering nodes: each node is kept unless the last kept node is an
 * ancestor of it or the node itself. The posture is adjusted so that a crawling input gives a
 * striding result.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;

import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;

/**
 * This is a streaming adjunct for the outermost(nodes) function
 *
 */
public class OutermostStreamer extends FilteringAdjunct implements FeedMaker {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfo contextInfo, List<String> reasons) {
        final PostureAndSweep ps = super.computeStreamability(contextInfo, reasons);
        // Only a CRAWLING posture changes, to STRIDING; the sweep and every other posture are
        // passed through, since the nodes kept do not nest.
        if (ps.getPosture() == Posture.CRAWLING) {
            return new PostureAndSweep(Posture.STRIDING, ps.getSweep());
        } else {
            return ps;
        }
    }

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, Feed out) throws XPathException {
        return new OutermostFilter();
    }

    /**
     * previous is the last node kept and changes only when a node is kept. Example: nodes a, a/b,
     * c in that order give a kept, a/b dropped because a is its ancestor, and c kept.
     */
    private static class OutermostFilter implements FilteringFeed.Filter {
        private NodeInfo previous = null;

        public OutermostFilter() {
        }

        public int matches(Item item, int position) {
            // The cast to NodeInfo assumes that the input holds only nodes.
            if (previous != null && Navigator.isAncestorOrSelf(previous, (NodeInfo)item)) {
                return 0;
            } else {
                previous = (NodeInfo)item;
                return 1;
            }
        }
    }
}
