/* Stand-in for the host engine's JavaExternalObjectType: the type of items wrapping a Java class's objects. */
package net.sf.saxon.type;

public class JavaExternalObjectType implements ItemType {

    private final Class<?> javaClass;

    public JavaExternalObjectType(Class<?> javaClass) {
        this.javaClass = javaClass;
    }

    public int getPrimitiveType() {
        return AnyItemType.getInstance().getPrimitiveType();
    }
}
