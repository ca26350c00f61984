/*
 * Adapts push output to a feed. Each item written goes straight to the feed's processItem with no
 * buffering, and any XPathException from the feed reaches the writer's caller.
 */
package com.welromex.ee.stream;

import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A SequenceWriter that passes each item written to it to a feed, so that code writing push
 * output can deliver into a streaming pipeline.
 */
public class StreamingSequenceWriter extends SequenceWriter {

    private final Feed feed;

    public StreamingSequenceWriter(PipelineConfiguration pipe, Feed feed) {
        super(pipe);
        this.feed = feed;
    }

    @Override
    public void write(Item item) throws XPathException {
        feed.processItem(item);
    }
}
