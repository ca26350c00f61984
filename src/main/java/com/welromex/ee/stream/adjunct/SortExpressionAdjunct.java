package com.welromex.ee.stream.adjunct;

/**
 * The streaming adjunct for the SortExpression expression.
 * Its construct-specific rules are not in this project's files, so the expression gets the
 * general rules and default feeds of StreamingAdjunct.
 */
public class SortExpressionAdjunct extends StreamingAdjunct {
}
