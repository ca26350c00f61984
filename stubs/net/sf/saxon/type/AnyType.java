/* Stand-in for the host engine's AnyType: the type xs:anyType. */
package net.sf.saxon.type;

public final class AnyType implements SchemaType {

    private static final AnyType INSTANCE = new AnyType();

    private AnyType() {
    }

    public static AnyType getInstance() {
        return INSTANCE;
    }
}
