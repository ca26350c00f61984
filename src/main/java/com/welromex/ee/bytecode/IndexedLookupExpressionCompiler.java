/*
 * Generates bytecode for a boolean test that is true when an indexed lookup on a variable finds at
 * least one item. The variable's value is evaluated onto the stack. If it is not yet an
 * IndexedValue, a let variable or function parameter is wrapped in one and written back to its
 * local slot. Any other binding emits diagnostic messages and throws an XPathException at run
 * time. IndexedValue.findItems then returns an iterator, and only its first item is requested to
 * decide the result.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.optim.IndexedLookupExpression;
import com.welromex.ee.optim.IndexedValue;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Compiler for IndexedLookupExpression
 */
public class IndexedLookupExpressionCompiler extends ToBooleanCompiler {


    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        IndexedLookupExpression test = (IndexedLookupExpression)expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "IndexedLookupExpressionCompiler");
        visitLineNumber(compiler, ga, expression);


        LabelInfo done = methodInfo.newLabel("ILUdone");
        LabelInfo returnFalse = methodInfo.newLabel("ILUFalse");

        VariableReferenceCompiler.genEvaluateVariable(compiler, ga, test.getBaseExpression());
        // stack: [seq]

        ga.dup();
        LabelInfo isIndexedValue = methodInfo.newLabel("isIndexedValue");
        // ifInstance consumes the duplicate, so the original value stays on the stack for both the
        // indexed path and the code below.
        ga.ifInstance(IndexedValue.class, isIndexedValue);

        Binding binding = test.getBaseExpression().getBinding();
        if (!(binding instanceof UserFunctionParameter || binding instanceof LetExpression)) {
            // These message strings are built while compiling, from the binding's name, line and
            // description; only the value's class is obtained at run time.
            ga.showMessage(compiler, "unindexed variable: " + binding.getVariableQName().getDisplayName());
            ga.showMessage(compiler, "at line: " + test.getBaseExpression().getLocation().getLineNumber());
            ga.showMessage(compiler, "binding = " + binding.toString());
            ga.dup();
            ga.invokeInstanceMethod(Object.class, "getClass");
            ga.showObject(compiler, "value");
            ga.throwException(Type.getType(XPathException.class),
                    "internal error : expected indexed value");

        } else {
            // the value of a let variable or function parameter is indexed here on first use,
            // and the indexed value is stored back into the variable's local slot

            int baseValue = methodInfo.allocateLocal(Sequence.class);
            // The value moves from the stack into a local so it can feed both the IndexedValue
            // constructor and the write-back.
            ga.storeLocal(baseValue);

            //   lazy construction of indexed value
            ga.newInstance(IndexedValue.class);
            ga.dup();
            ga.loadLocal(baseValue);
            ga.invokeInstanceMethod(Sequence.class, "iterate");
            ga.invokeConstructor(IndexedValue.class, SequenceIterator.class);
            ga.storeLocal(baseValue);

            // context.setLocalVariable(slot, indexedValue);
            compiler.generateGetContext();
            // The cast relies on both accepted binding kinds being LocalBinding.
            ga.push(((LocalBinding)binding).getLocalSlotNumber());
            ga.loadLocal(baseValue);
            ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);

            // Reloading leaves the IndexedValue on the stack, the same shape the jump to
            // isIndexedValue arrives with, and the local can then be released.
            ga.loadLocal(baseValue);
            methodInfo.releaseLocal(baseValue);
        }

        // stack: [iv]
        // iv.findItems(useExp, lookupIterator, true, true, atomicComparer, context)

        methodInfo.placeLabel(isIndexedValue);
        ga.checkClass(IndexedValue.class);

        allocateStatic(compiler, test.getUseExpression());
        compiler.compileToIterator(test.getLookup());

        ga.push(true);
        ga.push(true);

        allocateStatic(compiler, test.getAtomicComparer());
        compiler.generateGetContext();
        // The comparer returned here, bound to the context, is the one passed to findItems.
        ga.invokeInstanceMethod(AtomicComparer.class, "provideContext", XPathContext.class);

        compiler.generateGetContext();

        ga.invokeInstanceMethod(IndexedValue.class, "findItems",
                Expression.class, SequenceIterator.class, boolean.class,
                boolean.class, AtomicComparer.class, XPathContext.class);

        // One item is enough: a non-null first item gives true, null gives false, and further
        // matches are never requested.
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.ifNull(returnFalse.label());
        ga.push(true);
        ga.goTo(done);

        methodInfo.placeLabel(returnFalse);
        ga.push(false);

        methodInfo.placeLabel(done);

    }


}
