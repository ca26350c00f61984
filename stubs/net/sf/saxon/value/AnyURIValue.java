/* Stand-in for the host engine's AnyURIValue: an xs:anyURI. */
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

public class AnyURIValue extends StringValue {

    public AnyURIValue(CharSequence value) {
        super(value);
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.ANY_URI;
    }
}
