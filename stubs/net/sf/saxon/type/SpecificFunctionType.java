/* Stand-in for the host engine's SpecificFunctionType: a function type with argument and result types. */
package net.sf.saxon.type;

import net.sf.saxon.value.SequenceType;

public class SpecificFunctionType implements ItemType {

    private final SequenceType[] argTypes;
    private final SequenceType resultType;

    public SpecificFunctionType(SequenceType[] argTypes, SequenceType resultType) {
        this.argTypes = argTypes;
        this.resultType = resultType;
    }

    public int getPrimitiveType() {
        return Type.FUNCTION;
    }
}
