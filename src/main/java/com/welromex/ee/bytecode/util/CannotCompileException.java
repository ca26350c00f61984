/*
 * Carries a message and a reportable flag fixed at construction. CompilerService sets the flag to
 * false when refusing a non-primitive type, and to true when loading fails or a named compiler is
 * not found.
 */
package com.welromex.ee.bytecode.util;

/**
 * Thrown when byte code cannot be generated for an expression.
 */
public class CannotCompileException extends Exception {

    private final boolean reportable;

    /**
     * @param message    the reason
     * @param reportable whether the failure is worth reporting to the user, rather than being an
     *                   expected case in which the expression is simply left interpreted
     */
    public CannotCompileException(String message, boolean reportable) {
        super(message);
        this.reportable = reportable;
    }

    public boolean isReportable() {
        return reportable;
    }
}
