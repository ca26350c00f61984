package com.welromex.ee.stream.adjunct;

/**
 * The base of the streaming adjuncts for functions that inspect their operand, such as not() and
 * boolean(). The rules it adds are not in this project's files, so such a function gets the
 * general rules of StreamingAdjunct.
 */
public class InspectionAdjunct extends StreamingAdjunct {
}
