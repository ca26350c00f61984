/* Stand-in for the host engine's BuiltInAtomicType, with only the members this project calls. */
package net.sf.saxon.type;

public final class BuiltInAtomicType implements SimpleType {

    public static final BuiltInAtomicType UNTYPED_ATOMIC = new BuiltInAtomicType();

    private BuiltInAtomicType() {
    }
}
