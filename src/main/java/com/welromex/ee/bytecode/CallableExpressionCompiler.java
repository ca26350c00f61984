/*
 * Emits code that loads the expression and the context, fills a Sequence array with each operand
 * compiled to an iterator and collected into a sequence, then invokes call and iterates the
 * returned sequence.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import org.objectweb.asm.Type;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.SequenceExtent;

/**
 * Compiles an expression that is Callable: the operands are compiled and their values passed
 * to its call method.
 */
public class CallableExpressionCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        allocateStatic(compiler, expression);
        ga.checkClass(Callable.class);
        compiler.generateGetContext();
        // operands() gives only an Iterable, so it is walked once just to size the array; two
        // operands give an array of length 2, filled at indices 0 and 1.
        int count = 0;
        for (Operand o : expression.operands()) {
            count++;
        }
        ga.push(count);
        ga.newArray(Type.getType(Sequence.class));
        int i = 0;
        for (Operand o : expression.operands()) {
            // arrayStore consumes the array reference, index and value, so the array is duplicated
            // first to stay on the stack for the next element and for the final call.
            ga.dup();
            ga.push(i++);
            compiler.compileToIterator(o.getChildExpression());
            ga.invokeStaticMethod(SequenceExtent.class, "makeSequenceExtent", SequenceIterator.class);
            ga.arrayStore(Type.getType(Sequence.class));
        }
        ga.invokeInstanceMethod(Callable.class, "call", XPathContext.class, Sequence[].class);
        ga.invokeInstanceMethod(Sequence.class, "iterate");
    }
}
