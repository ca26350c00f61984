package com.welromex.ee.stream;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.pattern.Pattern;

/**
 * Class that is used to convert an expression to a pattern for use as a streamed selection.
 */

public class StreamingPatternMaker {

    public static Pattern makeStreamingPattern(Expression expression, Configuration config, List<String> reasonForFailure) {
        Pattern result = Streamability.toStreamingPattern(expression, config);
        if (result == null) {
            // The generic reason is added only when no earlier reason was recorded, so a more
            // specific explanation is kept as the first entry.
            if (reasonForFailure != null && reasonForFailure.isEmpty()) {
                reasonForFailure.add("Cannot convert the " + expression.getExpressionName() + " expression to a streamed selection");
            }
        } else {
            // The expression's text is kept on the pattern, so the pattern can be shown as the
            // expression it came from.
            result.setOriginalText(expression.toString());
        }
        return result;
    }

}
