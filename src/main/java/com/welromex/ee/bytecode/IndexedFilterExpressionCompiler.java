/*
 * Generates bytecode that evaluates an indexed filter over a variable and leaves a
 * SequenceIterator on the operand stack. The variable's value is evaluated once into a local. An
 * empty sequence, or an index of length 0, yields the empty iterator at once. A value that is not
 * yet an IndexedValue is wrapped in one built from its iterator, and for local and global
 * variables it is written back, so later evaluations find the index already built. The lookup
 * itself calls IndexedValue.findItems with the use expression, the search values and the comparer
 * bound to the context.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.optim.IndexedFilterExpression;
import com.welromex.ee.optim.IndexedValue;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Actor;
import net.sf.saxon.expr.instruct.Bindery;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.EmptySequence;

/**
 * Compiler for IndexedFilterExpression
 */
public class IndexedFilterExpressionCompiler extends ToIteratorCompiler{


    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        IndexedFilterExpression indexedFilter = (IndexedFilterExpression)expression;
        Expression base = indexedFilter.getBaseExpression();
        // Only a variable reference can be compiled, because the generated code reads the value
        // through the variable's binding and writes the index back to that same binding.
        if (!(base instanceof VariableReference)) {
            throw new CannotCompileException("IndexedFilterExpression has been rewritten", false);
        }
        VariableReference start = (VariableReference)base;

        VariableReferenceCompiler.genEvaluateVariable(compiler, ga, start);
        // This local holds the variable's value and later the IndexedValue; every branch below
        // reloads it rather than keeping the value on the stack.
        int baseVar = methodInfo.allocateLocal(Sequence.class);
        ga.storeLocal(baseVar);

        LabelInfo notEmpty = methodInfo.newLabel("IXFnotEmpty");
        LabelInfo isIndexedValue = methodInfo.newLabel("isIdxVal");
        LabelInfo end = methodInfo.newLabel("endIxFlt");
        LabelInfo notZero = methodInfo.newLabel("notZero");

        ga.loadLocal(baseVar);
        ga.ifNotInstance(EmptySequence.class, notEmpty);
        // return EmptyIterator.getInstance();
        ga.invokeStaticMethod(EmptyIterator.class, "getInstance");
        ga.checkClass(SequenceIterator.class);
        ga.goTo(end);

        methodInfo.placeLabel(notEmpty);
        ga.loadLocal(baseVar);
        // Example: a plain three-node sequence is neither empty nor indexed, so it falls through
        // to the wrapping code below; after the write-back, a later evaluation finds an
        // IndexedValue and jumps straight to isIndexedValue.
        ga.ifInstance(IndexedValue.class, isIndexedValue);

        //   lazy construction of indexed value
        ga.newInstance(IndexedValue.class);
        ga.dup();
        ga.loadLocal(baseVar);
        ga.invokeInstanceMethod(Sequence.class, "iterate");
        ga.invokeConstructor(IndexedValue.class, SequenceIterator.class);
        ga.storeLocal(baseVar);

        // store the indexed value back into the variable
        Binding binding = start.getBinding();
        // For a local variable, the IndexedValue replaces the value in the variable's slot of the
        // current context.
        if (binding instanceof LocalBinding) {
            compiler.generateGetContext();
            ga.push(((LocalBinding)binding).getLocalSlotNumber());
            ga.loadLocal(baseVar);
            ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        } else if (binding instanceof GlobalVariable) {
            // The GlobalVariable is pushed twice from a static field: once to get its package
            // data, which selects the Bindery, and once as the key passed to setGlobalVariable.
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getController");
            allocateStatic(compiler, binding);
            ga.invokeInstanceMethod(Actor.class, "getPackageData");
            ga.invokeInstanceMethod(Controller.class, "getBindery", PackageData.class);
            allocateStatic(compiler, binding);
            ga.checkClass(GlobalVariable.class);

            ga.loadLocal(baseVar);
            ga.invokeInstanceMethod(Bindery.class, "setGlobalVariable", GlobalVariable.class, Sequence.class);
        } else {
            // other kinds of binding
            ga.newInstance(IndexedValue.class);
            ga.dup();
            ga.loadLocal(baseVar);
            ga.invokeInstanceMethod(Sequence.class, "iterate");
            ga.invokeConstructor(IndexedValue.class, SequenceIterator.class);
            ga.storeLocal(baseVar);
        }



        methodInfo.placeLabel(isIndexedValue);
        ga.loadLocal(baseVar);
        ga.checkClass(IndexedValue.class);
        // A zero-length index yields the empty iterator; the jump to notZero is taken when the
        // length is not 0.
        ga.invokeInstanceMethod(IndexedValue.class, "getLength");
        ga.push(0);
        ga.ifICmp(Generator.NE, notZero.label());
        ga.invokeStaticMethod(EmptyIterator.class, "getInstance");
        ga.goTo(end);

        methodInfo.placeLabel(notZero);

        Expression use = indexedFilter.getUseExpression();
        Expression valExpr = indexedFilter.getSearchExpression();

        // The pushes must follow the findItems signature: the IndexedValue, the use expression
        // from a static field, the search values as an iterator, the untyped-conversion flag, a
        // constant false, the comparer and the context.
        ga.loadLocal(baseVar);
        ga.checkClass(IndexedValue.class);
        allocateStatic(compiler, use);
        compiler.compileToIterator(valExpr);
        ga.push(indexedFilter.isConvertUntypedToOther());
        ga.push(false);

        AtomicComparer comparer = indexedFilter.getComparer();
        allocateStatic(compiler, comparer);
        compiler.generateGetContext();
        // The comparer returned by provideContext, not the static one, becomes the comparer
        // argument.
        ga.invokeInstanceMethod(AtomicComparer.class, "provideContext", XPathContext.class);
        compiler.generateGetContext();


        ga.invokeInstanceMethod(IndexedValue.class, "findItems",
                Expression.class, SequenceIterator.class, boolean.class,
                boolean.class, AtomicComparer.class, XPathContext.class);



        // Every path reaches here with one SequenceIterator on the stack: EmptyIterator from
        // either early exit, or the result of findItems.
        methodInfo.placeLabel(end);

        // The local is released only after all branches are generated, since each of them reads
        // it.
        methodInfo.releaseLocal(baseVar);

    }



}
