/* Stand-in for the host engine's DateTimeValue, with only the members this project calls. */
package net.sf.saxon.value;

import java.time.OffsetDateTime;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.type.BuiltInAtomicType;

public class DateTimeValue extends StringValue {

    private DateTimeValue(CharSequence value) {
        super(value);
    }

    /** The current date and time, with the local timezone. */
    public static DateTimeValue getCurrentDateTime(XPathContext context) {
        return new DateTimeValue(OffsetDateTime.now().toString());
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.DATE_TIME;
    }
}
