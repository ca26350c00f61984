/*
 * Emits a variable lookup that runs at evaluation time. The reference object is fetched from
 * statics, evaluated against the method's XPathContext into a Sequence, and iterate() turns that
 * Sequence into the iterator. The item and boolean forms come from ToIteratorCompiler.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;

/**
 * Compiles variable references.
 */
public class VariableReferenceCompiler extends ToIteratorCompiler {

    /**
     * Emit code that leaves the value of the variable, a Sequence, on the stack.
     */
    public static void genEvaluateVariable(CompilerService compiler, Generator ga, VariableReference ref) {
        // Order matters: the reference must lie below the context on the stack, because it is the
        // receiver of evaluateVariable.
        compiler.allocateStatic(ref);
        compiler.generateGetContext();
        ga.invokeInstanceMethod(VariableReference.class, "evaluateVariable", XPathContext.class);
    }

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) {
        Generator ga = compiler.getCurrentGenerator();
        // Only VariableReference expressions may be given; any other expression fails this cast
        // while code is being generated.
        genEvaluateVariable(compiler, ga, (VariableReference) expression);
        ga.invokeInstanceMethod(Sequence.class, "iterate");
    }
}
