/*
 * Totals the per-error-code message counters kept by the controller, either for one code or for
 * all of them.
 */
package com.welromex.functions.extfn;

import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.QNameValue;

/**
 * Implements message-count(): the number of xsl:message outputs so far that had the given error
 * code, or of all of them if the argument is empty.
 */
public class MessageCount extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item code = arguments[0].head();
        Map<StructuredQName, Integer> counters = context.getController().getMessageCounters();
        // Summing into a long keeps the total from overflowing the int counters.
        long count = 0;
        for (Map.Entry<StructuredQName, Integer> e : counters.entrySet()) {
            // The argument is treated as an xs:QName and matched by expanded name against each
            // counter's code.
            if (code == null || e.getKey().equals(((QNameValue) code).getStructuredQName())) {
                count += e.getValue();
            }
        }
        // With no messages, or none with that code, the result is 0.
        return new Int64Value(count);
    }
}
