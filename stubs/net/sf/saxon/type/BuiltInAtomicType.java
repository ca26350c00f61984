/* Stand-in for the host engine's BuiltInAtomicType, with only the members this project calls. */
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.StandardNames;

public final class BuiltInAtomicType implements SimpleType, ItemType {

    public static final BuiltInAtomicType STRING = new BuiltInAtomicType(StandardNames.XS_STRING, "xs:string");
    public static final BuiltInAtomicType BOOLEAN = new BuiltInAtomicType(StandardNames.XS_BOOLEAN, "xs:boolean");
    public static final BuiltInAtomicType DECIMAL = new BuiltInAtomicType(StandardNames.XS_DECIMAL, "xs:decimal");
    public static final BuiltInAtomicType FLOAT = new BuiltInAtomicType(StandardNames.XS_FLOAT, "xs:float");
    public static final BuiltInAtomicType DOUBLE = new BuiltInAtomicType(StandardNames.XS_DOUBLE, "xs:double");
    public static final BuiltInAtomicType INTEGER = new BuiltInAtomicType(StandardNames.XS_INTEGER, "xs:integer");
    public static final BuiltInAtomicType UNTYPED_ATOMIC =
            new BuiltInAtomicType(StandardNames.XS_UNTYPED_ATOMIC, "xs:untypedAtomic");
    public static final BuiltInAtomicType ANY_ATOMIC = new BuiltInAtomicType(StandardNames.XS_ANY_ATOMIC_TYPE, "xs:anyAtomicType");
    public static final BuiltInAtomicType QNAME = new BuiltInAtomicType(StandardNames.XS_QNAME, "xs:QName");
    public static final BuiltInAtomicType DATE_TIME = new BuiltInAtomicType(StandardNames.XS_DATE_TIME, "xs:dateTime");

    private final int fingerprint;
    private final String displayName;

    private BuiltInAtomicType(int fingerprint, String displayName) {
        this.fingerprint = fingerprint;
        this.displayName = displayName;
        BuiltInType.register(fingerprint, this);
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getPrimitiveType() {
        return fingerprint;
    }

    public boolean isNumeric() {
        return this == DECIMAL || this == DOUBLE || this == FLOAT || this == INTEGER;
    }

    public StringConverter getStringConverter(ConversionRules rules) {
        return new StringConverter(this, rules);
    }

    @Override
    public String toString() {
        return displayName;
    }
}
