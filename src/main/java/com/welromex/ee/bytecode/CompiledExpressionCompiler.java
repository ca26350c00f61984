package com.welromex.ee.bytecode;

/**
 * Compiles a reference to an expression that is already compiled: the calls made by the
 * interpreted-expression compiler reach its generated code.
 */
public class CompiledExpressionCompiler extends InterpretedExpressionCompiler {
}
