/*
 * Emits, for each result form, a call from generated code to the matching method on the expression
 * itself. Only the method name differs, and that method's return value (item, iterator or boolean)
 * is what stays on the stack.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * Compiles an expression to calls on the interpreted expression: the generated code evaluates
 * the expression tree as the interpreter does.
 */
public class InterpretedExpressionCompiler extends ExpressionCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) {
        callInterpreter(compiler, expression, "evaluateItem");
    }

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) {
        callInterpreter(compiler, expression, "iterate");
    }

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) {
        callInterpreter(compiler, expression, "effectiveBooleanValue");
    }

    private void callInterpreter(CompilerService compiler, Expression expression, String method) {
        // The expression is loaded before the context so that it sits below the argument as the
        // receiver of the instance call.
        allocateStatic(compiler, expression);
        compiler.generateGetContext();
        compiler.getCurrentGenerator().invokeInstanceMethod(Expression.class, method, XPathContext.class);
    }
}
