/*
 * compile() turns one expression into a loaded class. It opens each of the three evaluation
 * methods with startMethod, lets the expression's compiler emit code through getCurrentGenerator
 * and getCurrentMethod, and closes the method with endMethod, which adds the return. The
 * compileTo* and compileToPrimitive methods let a compiler recurse into sub-expressions through
 * the same generator. allocateStatic collects the objects the code needs into statics during
 * generation, and they are copied into the class's static field only after loading. All of this
 * state lives in instance fields, so one compile must finish before the next one starts on the
 * same service.
 */
package com.welromex.ee.bytecode.util;

import com.welromex.ee.bytecode.CompiledExpression;
import com.welromex.ee.bytecode.ExpressionCompiler;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ICompilerService;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.NumericValue;

/**
 * Generates byte code for an expression. Each call of compile() generates a class extending
 * CompiledExpression, whose iterate, evaluateItem and effectiveBooleanValue methods run the code
 * that the expression compilers emit; the class is defined by a GeneratedClassLoader, and an
 * instance holding the interpreted expression is returned. Objects that the code needs, such as
 * sub-expressions, are held in the class's static array "statics".
 */
public class CompilerService implements ICompilerService {

    /**
     * Shared by all instances, so each compile gets a new class name: Expression1 first, then
     * Expression2, and so on.
     */
    private static final AtomicInteger classCounter = new AtomicInteger();
    private static final Type OBJECT_ARRAY = Type.getType(Object[].class);

    /**
     * One loader per service defines every class this service generates; a loader cannot define
     * the same name twice, which is why the names must differ.
     */
    private final Loader loader = new Loader();
    /**
     * State of the class and method being generated: compile resets currentClass and statics, and
     * startMethod resets the other three.
     */
    private Type currentClass;
    private List<Object> statics;
    private Generator currentGenerator;
    private GeneratedMethodInfo currentMethod;
    private Type currentReturnType;

    public Generator getCurrentGenerator() {
        return currentGenerator;
    }

    public GeneratedMethodInfo getCurrentMethod() {
        return currentMethod;
    }

    /**
     * Generate, load and instantiate a class that evaluates the expression, with the compiler
     * that ExpressionCompilerMap chooses for it.
     */
    public CompiledExpression compile(Expression expression) throws CannotCompileException {
        return compile(expression, ExpressionCompilerMap.getExpressionCompiler(expression, this));
    }

    /**
     * Generate, load and instantiate a class that evaluates the expression with the given
     * compiler, such as one obtained from getNamedExpressionCompiler.
     */
    public CompiledExpression compile(Expression expression, ExpressionCompiler ec) throws CannotCompileException {
        String className = "com.welromex.ee.bytecode.generated.Expression" + classCounter.incrementAndGet();
        // The internal name uses slashes, for example
        // com/welromex/ee/bytecode/generated/Expression1.
        currentClass = Type.getObjectType(className.replace('.', '/'));
        statics = new ArrayList<>();
        // COMPUTE_FRAMES makes ASM compute the stack map frames that version 17 class files need
        // wherever code jumps, such as at the label placed by compileToPrimitive.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, currentClass.getInternalName(), null,
                Type.getInternalName(CompiledExpression.class), null);
        // The field is public so that the reflective set after loading can reach it; generated
        // methods read it through the code that allocateStatic emits.
        cw.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "statics", OBJECT_ARRAY.getDescriptor(), null, null);
        Method init = Method.getMethod("void <init> (" + Expression.class.getName() + ")");
        Generator g = new Generator(cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", init.getDescriptor(), null, null),
                Opcodes.ACC_PUBLIC, "<init>", init.getDescriptor());
        // The constructor only passes its argument to CompiledExpression's one-argument
        // constructor.
        g.loadThis();
        g.loadArg(0);
        g.invokeConstructor(Type.getType(CompiledExpression.class), init);
        g.returnValue();
        g.endMethod();
        // Each method takes the XPathContext as argument 0. Emitting them one after another means
        // generateReturnEmpty always sees the return type of the method currently open.
        startMethod(cw, SequenceIterator.class, "iterate");
        ec.compileToIterator(this, expression);
        endMethod();
        startMethod(cw, Item.class, "evaluateItem");
        ec.compileToItem(this, expression);
        endMethod();
        startMethod(cw, boolean.class, "effectiveBooleanValue");
        ec.compileToBoolean(this, expression);
        endMethod();
        cw.visitEnd();
        try {
            // The class is defined first and then looked up by name; loadClass finds the class
            // already defined in this loader.
            loader.registerClass(className, cw.toByteArray());
            Class<?> generated = loader.loadClass(className);
            // The statics list is complete only after all three methods are emitted. It is
            // therefore installed here, before the constructor runs and before any generated
            // method can read it.
            generated.getField("statics").set(null, statics.toArray());
            return (CompiledExpression) generated.getConstructor(Expression.class).newInstance(expression);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Failures in loading, verification, static setup or construction all become a
            // reportable CannotCompileException.
            throw new CannotCompileException("Generated code for " + expression.getExpressionName()
                    + " cannot be loaded: " + e, true);
        }
    }

    /**
     * Opens a public method with a single XPathContext parameter. For example, iterate gets the
     * descriptor (Lnet/sf/saxon/expr/XPathContext;)Lnet/sf/saxon/om/SequenceIterator;. It also
     * gets fresh label and local-slot bookkeeping.
     */
    private void startMethod(ClassWriter cw, Class<?> returnType, String name) {
        currentReturnType = Type.getType(returnType);
        String descriptor = Type.getMethodDescriptor(currentReturnType, Type.getType(XPathContext.class));
        currentGenerator = new Generator(cw.visitMethod(Opcodes.ACC_PUBLIC, name, descriptor, null, null),
                Opcodes.ACC_PUBLIC, name, descriptor);
        currentGenerator.visitCode();
        currentMethod = new GeneratedMethodInfo(currentGenerator);
    }

    private void endMethod() {
        // Only a return instruction is added, so every compileTo* must leave exactly the method's
        // result on the stack.
        currentGenerator.returnValue();
        currentGenerator.endMethod();
    }

    public void compileToIterator(Expression expression) throws CannotCompileException {
        // These are the recursion points for sub-expressions: each picks the sub-expression's own
        // compiler and emits into the current method, so the sub-expression's code goes into the
        // same method rather than a separate class.
        ExpressionCompilerMap.getExpressionCompiler(expression, this).compileToIterator(this, expression);
    }

    public void compileToItem(Expression expression) throws CannotCompileException {
        ExpressionCompilerMap.getExpressionCompiler(expression, this).compileToItem(this, expression);
    }

    public void compileToBoolean(Expression expression) throws CannotCompileException {
        ExpressionCompilerMap.getExpressionCompiler(expression, this).compileToBoolean(this, expression);
    }

    /**
     * Emit code that leaves the value of a numeric expression on the stack as a double or float.
     */
    public void compileToPrimitive(Expression expression, Class<?> type, OnEmpty onEmpty) throws CannotCompileException {
        // Only double and float are handled; any other type is refused as a non-reportable case,
        // so the expression can stay interpreted.
        if (type != double.class && type != float.class) {
            throw new CannotCompileException("Cannot compile to " + type, false);
        }
        compileToItem(expression);
        // After compileToItem the stack is [item or null]. dup makes [x, x], and ifNonNull pops
        // one copy and jumps with [x] when x is present. Otherwise the null is popped and onEmpty
        // runs with the stack as it was before compileToItem. Both OnEmpty forms shown either
        // return or jump, so present is reached only from the branch.
        LabelInfo present = currentMethod.newLabel("present");
        currentGenerator.dup();
        currentGenerator.ifNonNull(present.label());
        currentGenerator.pop();
        onEmpty.generate(this);
        currentMethod.placeLabel(present);
        // An item that is not a NumericValue fails this cast with ClassCastException when the code
        // runs.
        currentGenerator.checkClass(NumericValue.class);
        currentGenerator.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
        // getDoubleValue yields a double; for float it is narrowed with d2f, so for example 0.1
        // becomes the nearest float value.
        if (type == float.class) {
            currentGenerator.cast(Type.DOUBLE_TYPE, Type.FLOAT_TYPE);
        }
    }

    /** Emit code that loads the XPathContext argument of the current method. */
    public void generateGetContext() {
        currentGenerator.loadArg(0);
    }

    /** Emit code that returns the current method's result for an empty sequence. */
    void generateReturnEmpty() {
        // The empty result depends on the method being emitted: false for effectiveBooleanValue,
        // EmptyIterator.getInstance() for iterate, and null for evaluateItem.
        if (currentReturnType == Type.BOOLEAN_TYPE) {
            currentGenerator.push(false);
        } else if (currentReturnType.equals(Type.getType(SequenceIterator.class))) {
            currentGenerator.invokeStaticMethod(EmptyIterator.class, "getInstance");
        } else {
            currentGenerator.visitInsn(Opcodes.ACONST_NULL);
        }
        currentGenerator.returnValue();
    }

    /**
     * Emit code that loads an object held for the generated class, typed as its nearest public
     * class so that it can be passed on without a cast.
     */
    public void allocateStatic(Object value) {
        // An entry is reused only when the first equal entry is this very object; an equal but
        // distinct object gets its own index. For example, with statics [a, b], allocating b loads
        // index 1, while a new c is appended at index 2.
        int index = statics.indexOf(value);
        if (index < 0 || statics.get(index) != value) {
            index = statics.size();
            statics.add(value);
        }
        // Walks up to the nearest public class so that the cast names a type the generated class
        // can access; Object ends the walk at the latest.
        Class<?> type = value.getClass();
        while (!Modifier.isPublic(type.getModifiers())) {
            type = type.getSuperclass();
        }
        // Emits statics[index] followed by the cast, leaving the typed object on the stack.
        currentGenerator.getStatic(currentClass, "statics", OBJECT_ARRAY);
        currentGenerator.push(index);
        currentGenerator.arrayLoad(Type.getType(Object.class));
        currentGenerator.checkCast(Type.getType(type));
    }

    /** The compiler of the given class name, for system functions that name their own compiler. */
    public ExpressionCompiler getNamedExpressionCompiler(String name) throws CannotCompileException {
        try {
            // The name is resolved within the com.welromex.ee.bytecode package, and the class
            // needs a public no-argument constructor. A missing class, a wrong type or a failing
            // constructor gives a reportable exception.
            return (ExpressionCompiler) Class.forName("com.welromex.ee.bytecode." + name).getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new CannotCompileException("No expression compiler named " + name, true);
        }
    }

    /** Defines the generated classes. */
    private static class Loader extends ClassLoader implements GeneratedClassLoader {

        Loader() {
            // The parent is this class's own loader, so generated code resolves CompiledExpression
            // and the Saxon classes through it.
            super(CompilerService.class.getClassLoader());
        }

        public void registerClass(String name, byte[] bytes) {
            // This only defines the class; compile fetches it afterwards through loadClass.
            defineClass(name, bytes, 0, bytes.length);
        }
    }
}
