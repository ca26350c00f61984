/*
 * Wraps ASM's GeneratorAdapter for one method, so that callers can name targets as Java classes,
 * method names and LabelInfo objects; each helper converts these into ASM types and descriptors
 * before emitting. Methods and constructors are looked up by reflection at generation time, so a
 * wrong name or parameter list fails while code is emitted, not when it runs.
 */
package com.welromex.ee.bytecode.util;

import java.io.PrintStream;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

/**
 * Emits the code of one generated method. Besides the ASM forms, it takes Java classes and
 * method names, which it resolves by reflection, choosing the right invoke instruction.
 */
public class Generator extends GeneratorAdapter {

    public Generator(MethodVisitor mv, int access, String name, String descriptor) {
        // ASM9 sets the ASM API level that this visitor works at.
        super(Opcodes.ASM9, mv, access, name, descriptor);
    }

    public void goTo(LabelInfo label) {
        goTo(label.label());
    }

    /** Pops an object and jumps if it is an instance of the class. */
    public void ifInstance(Class<?> type, LabelInfo label) {
        // instanceOf replaces the object with 1 or 0, and ifZCmp NE jumps when the result is 1.
        instanceOf(Type.getType(type));
        ifZCmp(NE, label.label());
    }

    /** Pops an object and jumps if it is not an instance of the class. */
    public void ifNotInstance(Class<?> type, LabelInfo label) {
        instanceOf(Type.getType(type));
        ifZCmp(EQ, label.label());
    }

    public void checkClass(Class<?> type) {
        checkCast(Type.getType(type));
    }

    public void newInstance(Class<?> type) {
        newInstance(Type.getType(type));
    }

    /**
     * Only the constructor call is emitted; the caller must already have pushed the new object,
     * usually duplicated, along with the arguments. Only public constructors are found.
     */
    public void invokeConstructor(Class<?> type, Class<?>... parameterTypes) {
        try {
            invokeConstructor(Type.getType(type), Method.getMethod(type.getConstructor(parameterTypes)));
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void invokeStaticMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        invokeStatic(Type.getType(type), method(type, name, parameterTypes));
    }

    /** Invokes an instance method, as an interface method if the class is an interface. */
    public void invokeInstanceMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        // An interface such as SequenceIterator gets invokeinterface, and a class such as
        // PrintStream gets invokevirtual; the JVM requires the instruction to match the kind of
        // type.
        if (type.isInterface()) {
            invokeInterface(Type.getType(type), method(type, name, parameterTypes));
        } else {
            invokeVirtual(Type.getType(type), method(type, name, parameterTypes));
        }
    }

    private static Method method(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            // Class.getMethod finds only public methods, inherited ones included; a missing method
            // surfaces as IllegalArgumentException with the lookup failure as its cause.
            return Method.getMethod(type.getMethod(name, parameterTypes));
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Emits code that prints a message on the standard error stream when it runs. */
    public void showMessage(CompilerService compiler, String message) {
        getStatic(Type.getType(System.class), "err", Type.getType(PrintStream.class));
        push(message);
        invokeInstanceMethod(PrintStream.class, "println", String.class);
    }

    /** Emits code that pops an object and prints it, after a label, on the standard error stream. */
    public void showObject(CompilerService compiler, String label) {
        // The stack goes from [obj] to [obj, err], then [err, obj], then [err, obj, "label: "],
        // then [err, "label: ", obj]. valueOf turns obj into a string, concat joins the two
        // strings, and println consumes err and the joined text.
        getStatic(Type.getType(System.class), "err", Type.getType(PrintStream.class));
        swap();
        push(label + ": ");
        swap();
        invokeStaticMethod(String.class, "valueOf", Object.class);
        invokeInstanceMethod(String.class, "concat", String.class);
        invokeInstanceMethod(PrintStream.class, "println", String.class);
    }
}
