/*
 * Each subclass emits code for one expression kind in three result forms. The shared helpers load
 * objects into generated code, tag that code with a construct name and attach source line numbers.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import org.objectweb.asm.Label;

import net.sf.saxon.expr.Expression;

/**
 * Generates the byte code for one kind of expression, in each of the forms a caller may need:
 * code that leaves an item (or null for empty), a SequenceIterator, or a boolean (as an int) on
 * the stack.
 */
public abstract class ExpressionCompiler {

    public abstract void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException;

    public abstract void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException;

    public abstract void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException;

    /** Emit code that loads an object, such as a sub-expression, that the generated code needs. */
    protected void allocateStatic(CompilerService compiler, Object value) {
        compiler.allocateStatic(value);
    }

    /** Mark the generated code with the name of the construct being compiled. */
    protected void visitAnnotation(CompilerService compiler, String name) {
        compiler.getCurrentGenerator().push(name);
        // Popping the pushed name at once leaves the operand stack as it was, so only the constant
        // appears in the code.
        compiler.getCurrentGenerator().pop();
    }

    /** Record the expression's line number for the code that follows. */
    protected void visitLineNumber(CompilerService compiler, Generator ga, Expression expression) {
        // Nothing is recorded when the location is missing or its line number is zero or negative;
        // otherwise the label marks the current code position for that line.
        if (expression.getLocation() != null && expression.getLocation().getLineNumber() > 0) {
            Label here = ga.mark();
            ga.visitLineNumber(expression.getLocation().getLineNumber(), here);
        }
    }
}
