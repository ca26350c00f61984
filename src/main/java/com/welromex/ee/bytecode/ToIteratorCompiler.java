/*
 * Subclasses supply only compileToIterator. The item and boolean forms each emit that iterator
 * code again and then reduce its iterator, so they cost no more than one extra call each.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.SequenceIterator;

/**
 * Base for compilers whose natural result is a SequenceIterator; the other forms are made from it.
 */
public abstract class ToIteratorCompiler extends ExpressionCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileToIterator(compiler, expression);
        // next() yields the first item, or null for an empty sequence; any further items are left
        // unread.
        compiler.getCurrentGenerator().invokeInstanceMethod(SequenceIterator.class, "next");
    }

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileToIterator(compiler, expression);
        // effectiveBooleanValue applies XPath's effective boolean value to the iterator, so an
        // empty sequence gives false.
        compiler.getCurrentGenerator().invokeStaticMethod(ExpressionTool.class, "effectiveBooleanValue", SequenceIterator.class);
    }
}
