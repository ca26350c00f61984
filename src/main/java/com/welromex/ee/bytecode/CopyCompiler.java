package com.welromex.ee.bytecode;

/**
 * Compiles its expression to a call on the interpreted expression: the code generator for this
 * construct is not part of this project.
 */
public class CopyCompiler extends InterpretedExpressionCompiler {
}
