/*
 * Pairs a fresh ASM Label with a name; jumps and marks use label(), and the name is only returned
 * by toString.
 */
package com.welromex.ee.bytecode.util;

import org.objectweb.asm.Label;

/**
 * A label in a generated method, with the name it was created under.
 */
public class LabelInfo {

    private final String name;
    private final Label label = new Label();

    public LabelInfo(String name) {
        this.name = name;
    }

    public Label label() {
        return label;
    }

    @Override
    public String toString() {
        return name;
    }
}
