package com.welromex.ee.stream.watch;

/**
 * Handed to watches and feeds when they open, as the means of ending the processing of the
 * stream.
 */
public class Terminator {
}
