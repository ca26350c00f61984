/* Stand-in for the host engine's BuiltInType: looks up built-in types by fingerprint. */
package net.sf.saxon.type;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BuiltInType {

    private static final Map<Integer, SchemaType> TYPES = new ConcurrentHashMap<>();

    private BuiltInType() {
    }

    static void register(int fingerprint, SchemaType type) {
        TYPES.put(fingerprint, type);
    }

    public static SchemaType getSchemaType(int fingerprint) {
        return TYPES.get(fingerprint);
    }
}
