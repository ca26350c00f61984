/* Stand-in for the host engine's OperandUsage: how an expression uses the value of an operand. */
package net.sf.saxon.expr;

public enum OperandUsage {
    ABSORPTION, INSPECTION, TRANSMISSION, NAVIGATION
}
