/* Stand-in for the host engine's StandardNames: fingerprints of the built-in names, below the user range of NamePool. */
package net.sf.saxon.om;

import java.util.HashMap;
import java.util.Map;

public final class StandardNames {

    public static final String XS = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSL = "http://www.w3.org/1999/XSL/Transform";

    public static final int XSL_ATTRIBUTE_SET = 136;
    public static final int XSL_FUNCTION = 158;
    public static final int XSL_MODE = 174;
    public static final int XSL_TEMPLATE = 200;
    public static final int XSL_VARIABLE = 206;

    public static final int XS_STRING = 513;
    public static final int XS_BOOLEAN = 514;
    public static final int XS_DECIMAL = 515;
    public static final int XS_FLOAT = 516;
    public static final int XS_DOUBLE = 517;
    public static final int XS_UNTYPED_ATOMIC = 519;
    public static final int XS_NON_NEGATIVE_INTEGER = 520;
    public static final int XS_POSITIVE_INTEGER = 521;
    public static final int XS_ANY_URI = 522;
    public static final int XS_DATE_TIME = 523;
    public static final int XS_ANY_ATOMIC_TYPE = 524;
    public static final int XS_QNAME = 525;
    public static final int XS_NOTATION = 531;
    public static final int XS_INTEGER = 533;
    public static final int XS_ID = 560;
    public static final int XS_ANY_TYPE = 572;
    public static final int XS_ANY_SIMPLE_TYPE = 573;
    public static final int XSI_TYPE = 641;
    public static final int XSI_NIL = 642;
    public static final int XSI_SCHEMA_LOCATION = 643;
    public static final int XSI_NO_NAMESPACE_SCHEMA_LOCATION = 644;

    private static final Map<String, Integer> FINGERPRINTS = new HashMap<>();
    private static final Map<Integer, String[]> NAMES = new HashMap<>();

    static {
        // Only these names are bound here, so the null gap leaves 513 + 5 = 518 unbound, and other
        // built-in names that Saxon's table holds give -1 from getFingerprint; NamePool then gives
        // them a user fingerprint of 1024 or more.
        String[] xs = {"string", "boolean", "decimal", "float", "double", null, "untypedAtomic",
                "nonNegativeInteger", "positiveInteger", "anyURI", "dateTime", "anyAtomicType", "QName"};
        for (int i = 0; i < xs.length; i++) {
            if (xs[i] != null) {
                bind(XS_STRING + i, XS, xs[i]);
            }
        }
        bind(XS_NOTATION, XS, "NOTATION");
        bind(XS_INTEGER, XS, "integer");
        bind(XS_ID, XS, "ID");
        bind(XS_ANY_TYPE, XS, "anyType");
        bind(XS_ANY_SIMPLE_TYPE, XS, "anySimpleType");
        bind(XSL_ATTRIBUTE_SET, XSL, "attribute-set");
        bind(XSL_FUNCTION, XSL, "function");
        bind(XSL_MODE, XSL, "mode");
        bind(XSL_TEMPLATE, XSL, "template");
        bind(XSL_VARIABLE, XSL, "variable");
        bind(XSI_TYPE, XSI, "type");
        bind(XSI_NIL, XSI, "nil");
        bind(XSI_SCHEMA_LOCATION, XSI, "schemaLocation");
        bind(XSI_NO_NAMESPACE_SCHEMA_LOCATION, XSI, "noNamespaceSchemaLocation");
    }

    private StandardNames() {
    }

    private static void bind(int fingerprint, String uri, String local) {
        FINGERPRINTS.put(uri + '}' + local, fingerprint);
        NAMES.put(fingerprint, new String[]{uri, local});
    }

    /** The fingerprint of a standard name, or -1 if the name is not one. */
    public static int getFingerprint(String uri, String local) {
        return FINGERPRINTS.getOrDefault(uri + '}' + local, -1);
    }

    /** The URI and local name of a standard fingerprint. */
    static String[] getName(int fingerprint) {
        return NAMES.get(fingerprint);
    }
}
