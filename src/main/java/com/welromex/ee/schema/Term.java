package com.welromex.ee.schema;

/**
 * The term of a particle: an element declaration or a wildcard.
 */
public interface Term {
}
