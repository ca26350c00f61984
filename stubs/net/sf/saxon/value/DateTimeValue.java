/* Stand-in for the host engine's DateTimeValue: an xs:dateTime with a timezone. */
package net.sf.saxon.value;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.type.BuiltInAtomicType;

public class DateTimeValue extends AtomicValue {

    private final OffsetDateTime value;

    public DateTimeValue(OffsetDateTime value) {
        this.value = value;
    }

    /** The current date and time, with the local timezone. */
    public static DateTimeValue getCurrentDateTime(XPathContext context) {
        // Reads the clock on every call and ignores the context, whereas Saxon takes one time per
        // execution so repeated calls agree.
        return new DateTimeValue(OffsetDateTime.now());
    }

    public OffsetDateTime toJavaOffsetDateTime() {
        return value;
    }

    public CharSequence getStringValueCS() {
        return value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.DATE_TIME;
    }

    /** The same instant gives the same key, whatever the timezone. */
    public AtomicMatchKey getXPathComparable(boolean ordered, StringCollator collator, int implicitTimezone) {
        return AtomicMatchKey.of(value.toInstant());
    }

    public Comparable getSchemaComparable() {
        return value.toInstant();
    }
}
