/* Stand-in for the host engine's MapType: the type of maps with given key and value types. */
package net.sf.saxon.ma.map;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;

public class MapType implements ItemType {

    /** map(*): the key and value types are not constrained. */
    public static final MapType ANY_MAP_TYPE = new MapType(null, null);

    private final BuiltInAtomicType keyType;
    private final SequenceType valueType;

    public MapType(BuiltInAtomicType keyType, SequenceType valueType) {
        this.keyType = keyType;
        this.valueType = valueType;
    }

    public static MapType getInstance() {
        return ANY_MAP_TYPE;
    }

    public int getPrimitiveType() {
        return Type.FUNCTION;
    }
}
