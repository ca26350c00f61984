/* Stand-in for the host engine's AnyType: xs:anyType, the root of the type hierarchy. */
package net.sf.saxon.type;

import net.sf.saxon.om.StandardNames;

public final class AnyType implements SchemaType {

    private static final AnyType INSTANCE = new AnyType();

    private AnyType() {
    }

    public static AnyType getInstance() {
        return INSTANCE;
    }

    public int getFingerprint() {
        return StandardNames.XS_ANY_TYPE;
    }

    public String getName() {
        return "anyType";
    }

    public boolean isComplexType() {
        return true;
    }
}
