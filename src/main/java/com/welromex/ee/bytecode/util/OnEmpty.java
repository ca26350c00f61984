/*
 * A strategy passed to CompilerService.compileToPrimitive, which calls generate after popping the
 * empty value. Each form must move control elsewhere, because the code that follows expects a
 * value on the stack.
 */
package com.welromex.ee.bytecode.util;

/**
 * What generated code does when an operand compiled to a primitive value turns out to be empty.
 */
public abstract class OnEmpty {

    /**
     * Return from the generated method with its result for an empty sequence: null for an item,
     * an empty iterator for an iterator, false for a boolean.
     */
    public static final OnEmpty RETURN_NULL = new OnEmpty() {
        public void generate(CompilerService compiler) {
            // Delegating lets the empty result match whichever of the three evaluation methods is
            // being emitted.
            compiler.generateReturnEmpty();
        }
    };

    /**
     * Emit the code that handles the empty case. The empty value has already been popped.
     */
    public abstract void generate(CompilerService compiler);

    /**
     * Jump to a label. The operand stack must then hold what it holds at that label, as it does
     * when the operand is compiled with nothing else on the stack.
     */
    public static class UnwindAndJump extends OnEmpty {

        private final LabelInfo target;

        public UnwindAndJump(LabelInfo target) {
            this.target = target;
        }

        public void generate(CompilerService compiler) {
            // No further pop is emitted here, so any values beneath the operand stay on the stack
            // when the jump happens.
            compiler.getCurrentGenerator().goTo(target);
        }
    }
}
