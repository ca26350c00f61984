/*
 * CompilerService creates one of these for each method it starts, sharing that method's Generator.
 * Labels are created unplaced, and placeLabel fixes them at the current code position.
 */
package com.welromex.ee.bytecode.util;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Type;

/**
 * Bookkeeping for one generated method: its labels and its local variable slots. A released
 * local is reused by the next allocation of the same type.
 */
public class GeneratedMethodInfo {

    private final Generator generator;
    private final List<Integer> released = new ArrayList<>();

    public GeneratedMethodInfo(Generator generator) {
        this.generator = generator;
    }

    public LabelInfo newLabel(String name) {
        return new LabelInfo(name);
    }

    public void placeLabel(LabelInfo label) {
        generator.mark(label.label());
    }

    /**
     * Scans the released slots for one of the same ASM type and removes it from the list. For
     * example, with released [3 as double, 5 as Item], a request for Item returns 5 and leaves
     * [3]. If no slot matches, a new local is added.
     */
    public int allocateLocal(Class<?> type) {
        Type t = Type.getType(type);
        for (int i = 0; i < released.size(); i++) {
            if (generator.getLocalType(released.get(i)).equals(t)) {
                return released.remove(i);
            }
        }
        return generator.newLocal(t);
    }

    public void releaseLocal(int local) {
        released.add(local);
    }
}
