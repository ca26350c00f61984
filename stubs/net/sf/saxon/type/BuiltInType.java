/* Stand-in for the host engine's BuiltInType: looks up built-in types by fingerprint. */
package net.sf.saxon.type;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.saxon.om.StandardNames;

public final class BuiltInType {

    private static final Map<Integer, SchemaType> TYPES = new ConcurrentHashMap<>();

    static {
        TYPES.put(StandardNames.XS_ANY_TYPE, AnyType.getInstance());
        TYPES.put(StandardNames.XS_ANY_SIMPLE_TYPE, AnySimpleType.getInstance());
        // Reading one atomic type loads them all, and each registers itself.
        SchemaType loaded = BuiltInAtomicType.STRING;
    }

    private BuiltInType() {
    }

    static void register(int fingerprint, SchemaType type) {
        TYPES.put(fingerprint, type);
    }

    /**
     * Gives null for built-in types the stub lacks, such as xs:date, which Saxon knows.
     */
    public static SchemaType getSchemaType(int fingerprint) {
        return TYPES.get(fingerprint);
    }
}
