/* Stand-in for the host engine's UntypedAtomicValue, with only the members this project calls. */
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

public class UntypedAtomicValue extends StringValue {

    public UntypedAtomicValue(CharSequence value) {
        super(value);
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.UNTYPED_ATOMIC;
    }
}
