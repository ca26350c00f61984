/*
 * Maps streamer names of built-in functions to constructor references for their adjunct classes.
 * The table is filled once in the static initializer and only read afterwards. Each lookup either
 * finds a supplier and builds a fresh adjunct, or finds nothing.
 */
package com.welromex.ee.stream;

import com.welromex.ee.stream.adjunct.BooleanFnStreamer;
import com.welromex.ee.stream.adjunct.CodepointsToStringStreamer;
import com.welromex.ee.stream.adjunct.IndexOfStreamer;
import com.welromex.ee.stream.adjunct.NewMapStreamer;
import com.welromex.ee.stream.adjunct.NotFnStreamer;
import com.welromex.ee.stream.adjunct.OutermostStreamer;
import com.welromex.ee.stream.adjunct.RemoveStreamer;
import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.stream.adjunct.SubsequenceStreamer;
import com.welromex.ee.stream.adjunct.TraceStreamer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The streaming adjuncts of the built-in functions, by the streamer names of the functions.
 * Adjuncts hold state for their expression, so each call makes a new one.
 */
public class StreamerMap {

    private static final Map<String, Supplier<StreamingAdjunct>> MAP = new HashMap<>();

    static {
        MAP.put("boolean", BooleanFnStreamer::new);
        MAP.put("codepoints-to-string", CodepointsToStringStreamer::new);
        MAP.put("index-of", IndexOfStreamer::new);
        MAP.put("new-map", NewMapStreamer::new);
        MAP.put("not", NotFnStreamer::new);
        MAP.put("outermost", OutermostStreamer::new);
        MAP.put("remove", RemoveStreamer::new);
        MAP.put("subsequence", SubsequenceStreamer::new);
        MAP.put("trace", TraceStreamer::new);
    }

    /**
     * @return a new adjunct for the function with this streamer name, or null if it has none
     */
    public static StreamingAdjunct getStreamingAdjunct(String streamerName) {
        // A null name counts as unknown without touching the map. "boolean" gives a new
        // BooleanFnStreamer, while a name not in the table, such as "count", gives null.
        Supplier<StreamingAdjunct> maker = streamerName == null ? null : MAP.get(streamerName);
        return maker == null ? null : maker.get();
    }
}
