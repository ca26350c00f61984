/* Stand-in for the host engine's StackFrame: the local variables of a function or template call. */
package net.sf.saxon.expr;

import java.util.Arrays;

import net.sf.saxon.om.Sequence;

public class StackFrame {

    private Sequence[] slots = new Sequence[8];

    public synchronized Sequence get(int slot) {
        // An out-of-range slot gives null here, and set grows the array; Saxon's frame has a fixed
        // size.
        return slot < slots.length ? slots[slot] : null;
    }

    public synchronized void set(int slot, Sequence value) {
        if (slot >= slots.length) {
            slots = Arrays.copyOf(slots, slot * 2 + 1);
        }
        slots[slot] = value;
    }
}
