/* Stand-in for the host engine's AnyFunctionType: the type function(*). */
package net.sf.saxon.type;

public final class AnyFunctionType implements ItemType {

    private static final AnyFunctionType INSTANCE = new AnyFunctionType();

    public static AnyFunctionType getInstance() {
        return INSTANCE;
    }

    public int getPrimitiveType() {
        return Type.FUNCTION;
    }
}
