/*
 * Subclasses supply only compileToBoolean. The item form wraps that boolean, and the iterator form
 * wraps that item, so all three forms rest on one code path and never yield an empty result.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.BooleanValue;

/**
 * Base for compilers whose natural result is a boolean; the other forms are made from it.
 */
public abstract class ToBooleanCompiler extends ExpressionCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileToBoolean(compiler, expression);
        // BooleanValue.get turns the primitive boolean left by compileToBoolean into a
        // BooleanValue item.
        compiler.getCurrentGenerator().invokeStaticMethod(BooleanValue.class, "get", boolean.class);
    }

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileToItem(compiler, expression);
        // makeIterator gives a one-item iterator over the item built by compileToItem.
        compiler.getCurrentGenerator().invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
    }
}
