/*
 * Generates bytecode that decides whether a numeric argument is a whole number, leaving a boolean
 * on the stack. The strategy depends on the argument's static primitive type. Float and double are
 * tested inline by comparing the value with its floor and rejecting infinities. xs:integer is
 * constant true, and other types call NumericValue.isWholeNumber on the item. In every case an
 * empty argument gives false through the returnFalse label.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.IntegratedFunctionCall;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;

public class IsWholeNumberCompiler extends ToBooleanCompiler {

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        Expression arg = ((IntegratedFunctionCall)expression).getArg(0);
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "isWholeNumber");
        visitLineNumber(compiler, ga, expression);

        int prim = arg.getItemType().getPrimitiveType();

        LabelInfo returnFalse = methodInfo.newLabel("returnFalse");
        LabelInfo exit = methodInfo.newLabel("exit");
        LabelInfo notWhole = methodInfo.newLabel("notWhole");
        // An argument that may be empty gets a handler that jumps to returnFalse; otherwise
        // RETURN_NULL is passed.
        OnEmpty onEmpty = (Cardinality.allowsZero(arg.getCardinality()) ? new OnEmpty.UnwindAndJump(returnFalse) : OnEmpty.RETURN_NULL);

        switch (prim) {
        case StandardNames.XS_FLOAT: {
            compiler.compileToPrimitive(arg, float.class, onEmpty);
            // Widening float to double is exact, so the floor test below gives the same answer as
            // it would on the float.
            ga.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);
            ga.dup2();
            // The two copies leave [d, d, d] on the stack. floor replaces the top, and the
            // comparison consumes two values, leaving one for isInfinite or for pop2 on the
            // notWhole path. Example: 2.5 floors to 2.0, differs and gives false; 3.0 equals its
            // floor and gives true; infinity equals its floor, but isInfinite makes the result
            // false.
            ga.dup2();
            ga.invokeStaticMethod(Math.class, "floor", double.class);
            ga.ifCmp(Type.DOUBLE_TYPE, Generator.NE, notWhole.label());
            ga.invokeStaticMethod(Double.class, "isInfinite", double.class);
            ga.not();
            ga.goTo(exit);
            methodInfo.placeLabel(notWhole);
            ga.pop2();
            break;
        }
        case StandardNames.XS_DOUBLE: {
            // This is the same test as the float case, without the widening.
            compiler.compileToPrimitive(arg, double.class, onEmpty);
            ga.dup2();
            ga.dup2();
            ga.invokeStaticMethod(Math.class, "floor", double.class);
            ga.ifCmp(Type.DOUBLE_TYPE, Generator.NE, notWhole.label());
            ga.invokeStaticMethod(Double.class, "isInfinite", double.class);
            ga.not();
            ga.goTo(exit);
            methodInfo.placeLabel(notWhole);
            ga.pop2();
            break;
        }
        // Every xs:integer is whole, so the result is a constant true and the argument is
        // evaluated only where it may be empty, which gives false.
        case StandardNames.XS_INTEGER:
            if (Cardinality.allowsZero(arg.getCardinality())) {
                compiler.compileToItem(arg);
                ga.ifNull(returnFalse.label());
            }
            ga.push(true);
            ga.goTo(exit);
            break;
        default:
            // Other primitive types rely on the argument being a NumericValue at run time; an
            // empty argument gives false.
            compiler.compileToItem(arg);
            ga.dup();
            // A null item jumps with its duplicate still on the stack, which pop removes before
            // falling into returnFalse.
            ga.ifNull(notWhole.label());
            ga.checkClass(NumericValue.class);
            ga.invokeInstanceMethod(NumericValue.class, "isWholeNumber");
            ga.goTo(exit);
            methodInfo.placeLabel(notWhole);
            ga.pop();
        }
        // returnFalse is reached only by jumps, or from the default case's empty argument; every
        // other case above ends with goTo(exit).
        methodInfo.placeLabel(returnFalse);
        ga.push(false);
        // Both paths meet here with exactly one boolean on the stack.
        methodInfo.placeLabel(exit);
    }
}
