package com.welromex.ee.stream.adjunct;

/**
 * The streaming adjunct for a let expression whose action is not known to be consuming.
 * Its construct-specific rules are not in this project's files, so the expression gets the
 * general rules and default feeds of StreamingAdjunct.
 */
public class LetExpressionAdjunct extends StreamingAdjunct {
}
