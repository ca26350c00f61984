/*
 * Streams codepoints-to-string(): each incoming integer is checked and appended to a buffer, and
 * close emits the whole buffer as one string, or nothing if an error was reported.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntPredicate;

/**
 * Optimized streaming for codepoints-to-string()
 */
public class CodepointsToStringStreamer extends StreamingAdjunct implements FeedMaker {


    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new ItemFeed(getExpression(), out, context) {
            FastStringBuffer buffer = new FastStringBuffer(64);
            IntPredicate checker = CodepointsToStringStreamer.this.getConfiguration().getValidCharacterChecker();

            public void processItem(Item item) throws XPathException {
                if (!hasFailed()) {
                    long next = ((IntegerValue) item).longValue();
                    // The range check comes before the int cast, because the cast would otherwise
                    // wrap; for example, 4294967361 would become 65. Values that the
                    // configuration's character checker rejects raise FOCH0001.
                    if (next < 0 || next > Integer.MAX_VALUE || !checker.matches((int) next)) {
                        dynamicError(new XPathException("Invalid XML character [x "
                                + Integer.toHexString((int) next) + ']', "FOCH0001"));
                        return;
                    }
                    // appendWideChar takes the full code point, so values above 0xFFFF are stored
                    // as surrogate pairs.
                    buffer.appendWideChar((int) next);
                }
            }

            public void close() throws XPathException {
                if (!hasFailed()) {
                    // With no input items, this emits a zero-length string.
                    getResult().processItem(new StringValue(buffer.toString()));
                    super.close();
                }
                // Cleared on both paths, so the buffer is empty again even after a failure.
                buffer.setLength(0);
            }
        };
    }

}
