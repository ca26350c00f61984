/*
 * Builds an XPath map from map:entry expressions while streaming. It does this either by inverting
 * the consuming entries into watches or by merging the map items fed to it. computeStreamability
 * accepts a Block argument made only of map:entry calls and records its result on the block.
 * getWatchMaker caches one inversion per consuming entry; the NewMapForkingFeed it creates
 * registers those inversions as watches on open, evaluates the other entries when the selected
 * parent node starts, and writes the merged map on close. makeItemFeed instead returns
 * NewMapSimpleFeed, which merges each incoming map item, and both feeds reject a repeated key with
 * XTDE3365.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;

/**
 * A streaming adjunct for a new map expression {k(): v () ...}
 *
 */
public class NewMapStreamer extends StreamingAdjunct implements FeedMaker {

    /**
     * One inversion per Block child, in the same order as getChildren(), and null where the
     * child's sweep is not CONSUMING. It is filled once by getWatchMaker and read by
     * NewMapForkingFeed.open.
     */
    private Inversion[] actionInversions;

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfo contextInfo, List<String> reasons) {
        // Anything other than a Block argument falls back to the superclass rules; for a Block the
        // children are classified one by one below.
        SystemFunctionCall exp = (SystemFunctionCall) getExpression();
        Expression block = exp.getArg(0);
        if (!(block instanceof Block)) {
            return super.computeStreamability(contextInfo, reasons);
        }
        Operand[] children = ((Block) block).getOperanda();

        // An empty block builds an empty map without reading the stream.
        if (children.length == 0) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }

        for (Operand o : children) {
            Expression e = o.getChildExpression();
            // Every child must be a map:entry call, since only then is each child known to give a
            // single map; one other child is enough to fall back to the superclass rules.
            if (e.isCallOn(MapFunctionSet.MapEntry.class)) {
                // OK
            } else {
                // Can't tell the items are singletons
                return super.computeStreamability(contextInfo, reasons);
            }

            PostureAndSweep ps = Streamability.getStreamability(e, contextInfo, reasons);
            // A single roaming or free-ranging entry makes the whole constructor roaming and
            // free-ranging, and the block is marked the same before returning.
            if (ps.getPosture() == Posture.ROAMING || ps.getSweep() == Sweep.FREE_RANGING) {
                Streamability.setPostureAndSweep(block, PostureAndSweep.ROAMING_AND_FREE_RANGING);
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }

        // Reached only when every entry is a map:entry call that is neither roaming nor
        // free-ranging. The result is then grounded and consuming even when no entry consumes;
        // e.g. two motionless entries still give GROUNDED with CONSUMING.
        PostureAndSweep ps = new PostureAndSweep(Posture.GROUNDED, Sweep.CONSUMING);
        Streamability.setPostureAndSweep(block, ps);
        return ps;
    }

    /**
     * Casts the first argument to Block without checking. It is reached only after the instanceof
     * test in getWatchMaker, or from feeds that the watch maker creates.
     */
    private Operand[] getChildren(){
        SystemFunctionCall exp = (SystemFunctionCall) getExpression();
        Expression arg = exp.getArg(0);
        return ((Block)arg).getOperanda();
    }

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        SystemFunctionCall exp = (SystemFunctionCall) getExpression();
        Expression block = exp.getArg(0);
        if (!(block instanceof Block)) {
            return super.getWatchMaker(forGrouping);
        }

        Operand[] actions = getChildren();

        // The inversions are built on the first call only, so the forGrouping value of that call
        // applies to all later ones.
        if (actionInversions == null) {
            actionInversions = new Inversion[actions.length];
            for (int i=0; i<actions.length; i++) {
                Expression action = actions[i].getChildExpression();
                if (Streamability.getSweep(action) == Sweep.CONSUMING){
                    actionInversions[i] = Inversion.invertExpression(action, forGrouping);
                } else {
                    actionInversions[i] = null;
                }
            }
        }

        // Each watch gets a fresh NewMapForkingFeed, so map state is not shared between triggers,
        // while the cached inversions are shared.
        return new WatchMaker() {
            @Override
            public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                return new Trigger(AnchorPattern.getInstance(), new NewMapForkingFeed(getExpression(), out, context, watchManager), context);
            }
        };
    }

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        // Used when the argument arrives as a plain sequence of items, each expected to be a map.
        return new NewMapSimpleFeed(getExpression(), out, context);
    }

    /**
     * Collects entries from two sources into resultMap. Watches on consuming entries fill it as
     * their items arrive, and the other entries are evaluated when the selected parent node
     * starts; the completed map is emitted once, on close.
     */
    private class NewMapForkingFeed extends ItemFeed {
        WatchManager watchManager;
        HashTrieMap resultMap;

        public NewMapForkingFeed(Expression exp, Feed result, XPathContext context, WatchManager watchManager) {
            super(exp, result, context);
            this.watchManager = watchManager;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            // A new empty map per open, so an instance can be reopened. addEntry returns the
            // extended map rather than changing this one, hence the reassignments below.
            resultMap = new HashTrieMap();
            Operand[] actions = getChildren();
            for (int i=0; i<actions.length; i++) {
                final Expression action = actions[i].getChildExpression();
                if (Streamability.getSweep(action) == Sweep.CONSUMING) {

                    // Sink for one consuming entry's value: it writes into the enclosing resultMap
                    // and leaves opening and closing of the result to the outer feed, which is why
                    // its open and close do nothing.
                    ItemFeed feed = new ItemFeed(getResult(), getContext()) {
                        @Override
                        public void open(Terminator terminator) throws XPathException {
                            // no-op
                        }

                        @Override
                        public void processItem(Item item) throws XPathException {
                            for (KeyValuePair pair : (MapItem)item) {
                                // A key already present raises XTDE3365 through dynamicError
                                // instead of overwriting; e.g. two entries both giving key 'a'
                                // fail on the second.
                                if (resultMap.get(pair.key) != null) {
                                    XPathException err = new XPathException("Duplicate key value in map: " + Err.depict(pair.key), "XTDE3365");
                                    dynamicError(err);
                                } else {
                                    resultMap = resultMap.addEntry(pair.key, pair.value);
                                }
                            }
                        }

                        @Override
                        public void close() throws XPathException {
                            // no-op
                        }

                        // Failures in this sink mark the outer feed as failed, so its close emits
                        // no map.
                        public void setHasFailed() {
                            NewMapForkingFeed.this.setHasFailed();
                        }

                    };

                    // A non-grounded entry yields streamed nodes, so its items pass through
                    // CopyOfFeed before reaching the sink.
                    if (Streamability.getPosture(action) != Posture.GROUNDED) {
                        feed = new CopyOfFeed(watchManager, feed, getContext());
                    }

                    // actionInversions[i] is non-null here because the same CONSUMING test filled
                    // it in getWatchMaker.
                    watchManager.addWatch(actionInversions[i].getWatch(watchManager, feed, getContext()), true);
                }
            }

        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {

            Operand[] actions = getChildren();
            for (Operand actionOp  : actions) {
                Expression action = actionOp.getChildExpression();
                // Entries that do not consume the stream are evaluated here, once per selected
                // parent node, against the feed's context. They are merged with the same
                // duplicate-key check as the consuming ones.
                if (Streamability.getSweep(action) != Sweep.CONSUMING) {
                    MapItem sm = (MapItem) action.evaluateItem(getContext());
                    for (KeyValuePair pair : sm) {
                        if (resultMap.get(pair.key) != null) {
                            XPathException err = new XPathException("Duplicate key value in map: " + Err.depict(pair.key), "XTDE3365");
                            dynamicError(err);
                        } else {
                            resultMap = resultMap.addEntry(pair.key, pair.value);
                        }
                     }
                }
            }
            return null; // we want Tee to process the events
        }

        @Override
        public void processItem(Item item) throws XPathException {
            // Data reaches this feed only through its watches and startSelectedParentNode, not as
            // items.
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() throws XPathException {
            // A failed feed emits nothing and does not close its result. resultMap is cleared
            // either way, so open must run again before further use.
            if (!hasFailed()) {
                Feed out = getResult();
                out.processItem(resultMap);
                out.close();
            }
            resultMap = null;
        }
    }

    /**
     * Merges every map item it receives into one map and emits it on close; anything other than a
     * map is a type error.
     */
    private class NewMapSimpleFeed extends ItemFeed {
        HashTrieMap resultMap;

        public NewMapSimpleFeed(Expression exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            resultMap = new HashTrieMap();
        }

        @Override
        public void processItem(Item item) throws XPathException {

            if (item instanceof MapItem) {
                for (KeyValuePair pair : (MapItem)item) {
                    // initialPut reports whether the key was already present, so the duplicate
                    // check needs no separate lookup; resultMap is not reassigned here, unlike
                    // with addEntry in the forking feed.
                    boolean existing = resultMap.initialPut(pair.key, pair.value);
                    if (existing) {
                        XPathException err = new XPathException("Duplicate key value in map: " + Err.depict(pair.key), "XTDE3365");
                        dynamicError(err);
                    }
                }
            } else {
                // XPTY0004 is flagged as a type error so that it is reported as one.
                XPathException err = new XPathException("Argument to map constructor contains an item that is not a map", "XPTY0004");
                err.setIsTypeError(true);
                dynamicError(err);
            }
        }

        @Override
        public void close() throws XPathException {
            if (!hasFailed()) {
                Feed out = getResult();
                out.processItem(resultMap);
                out.close();
            }
            resultMap = null;
        }
    }
}
