package com.welromex.ee.stream.adjunct;

/**
 * The base of the streaming adjuncts for instructions that construct a parent node around their
 * content. The rules it adds are not in this project's files, so such an instruction gets the
 * general rules and default feeds of StreamingAdjunct.
 */
public class ParentConstructorAdjunct extends StreamingAdjunct {
}
