/*
 * Checks that a CompactStringValue acts as a sequence of exactly one string item. head, itemAt,
 * iteration and subsequence all see that single item, and the schema comparable is the plain
 * string. The effective boolean value follows the string, so "" is false yet still has length one.
 */
package com.welromex.ee.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.sf.saxon.tree.iter.AtomicIterator;

import org.junit.jupiter.api.Test;

class CompactStringValueTest {

    @Test
    void aOneItemStringSequence() throws Exception {
        CompactStringValue v = new CompactStringValue("abc");
        assertEquals("abc", v.head().getStringValue());
        assertEquals("abc", v.itemAt(0).getStringValue());
        assertNull(v.itemAt(1));
        assertEquals(1, v.getLength());
        assertEquals("abc", v.getStringValue());
        assertEquals("abc", v.getSchemaComparable());
        assertEquals(1, v.subsequence(0, 1).getLength());
        // A subsequence starting at 1 begins past the only item, so it is empty.
        assertEquals(0, v.subsequence(1, 1).getLength());
        AtomicIterator iter = v.iterate();
        assertEquals("abc", iter.next().getStringValue());
        assertNull(iter.next());
        assertTrue(v.effectiveBooleanValue());
        assertFalse(new CompactStringValue("").effectiveBooleanValue());
        assertEquals(1, new CompactStringValue("").getLength());
    }
}
