/*
 * Collects the text of a streamed node into a buffer that the caller owns and reads afterwards.
 * Each characters event is appended in the order it arrives, and the Sink base discards every
 * other event.
 */
package com.welromex.ee.stream.feed;

import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.tree.util.FastStringBuffer;

/**
 * A receiver that appends the character content it receives to a buffer and ignores all else.
 */
public class StringValueGatherer extends Sink {

    private final FastStringBuffer buffer;

    public StringValueGatherer(FastStringBuffer buffer) {
        super(null);
        this.buffer = buffer;
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) {
        buffer.append(chars);
    }
}
