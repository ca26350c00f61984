package com.welromex.ee.bytecode;

/**
 * Compiles xsl:iterate. The loop's own code generator is not part of this project, so the
 * instruction compiles to calls on the interpreted instruction.
 */
public class IterateInstrCompiler extends InterpretedExpressionCompiler {
}
