/*
 * Returns the current date and time, read afresh from the system clock on every call.
 */
package com.welromex.functions.extfn;

import java.time.OffsetDateTime;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.value.DateTimeValue;

/**
 * Implements timestamp(): the date and time read from the system clock at each call, unlike
 * current-dateTime(), which stays the same throughout a run.
 */
public class TimestampFn extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) {
        // OffsetDateTime.now() uses the JVM's default time zone, so the value carries that zone's
        // offset.
        return new DateTimeValue(OffsetDateTime.now());
    }
}
