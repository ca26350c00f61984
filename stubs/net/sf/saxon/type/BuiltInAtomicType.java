/* Stand-in for the host engine's BuiltInAtomicType, with only the members this project calls.
 * Values are checked by conversion from their string form, or by a pattern for the string-like types. */
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

public final class BuiltInAtomicType implements AtomicType {

    private static final String NCNAME = "[\\p{L}_][\\p{L}\\p{N}._\\-]*";

    public static final BuiltInAtomicType STRING = new BuiltInAtomicType(StandardNames.XS_STRING, "xs:string");
    public static final BuiltInAtomicType BOOLEAN = new BuiltInAtomicType(StandardNames.XS_BOOLEAN, "xs:boolean");
    public static final BuiltInAtomicType DECIMAL = new BuiltInAtomicType(StandardNames.XS_DECIMAL, "xs:decimal");
    public static final BuiltInAtomicType FLOAT = new BuiltInAtomicType(StandardNames.XS_FLOAT, "xs:float");
    public static final BuiltInAtomicType DOUBLE = new BuiltInAtomicType(StandardNames.XS_DOUBLE, "xs:double");
    public static final BuiltInAtomicType INTEGER =
            new BuiltInAtomicType(StandardNames.XS_INTEGER, "xs:integer", DECIMAL, null);
    public static final BuiltInAtomicType UNTYPED_ATOMIC =
            new BuiltInAtomicType(StandardNames.XS_UNTYPED_ATOMIC, "xs:untypedAtomic");
    public static final BuiltInAtomicType NON_NEGATIVE_INTEGER =
            new BuiltInAtomicType(StandardNames.XS_NON_NEGATIVE_INTEGER, "xs:nonNegativeInteger", INTEGER, null);
    public static final BuiltInAtomicType POSITIVE_INTEGER =
            new BuiltInAtomicType(StandardNames.XS_POSITIVE_INTEGER, "xs:positiveInteger", NON_NEGATIVE_INTEGER, null);
    public static final BuiltInAtomicType ANY_URI = new BuiltInAtomicType(StandardNames.XS_ANY_URI, "xs:anyURI", null, ".*");
    /**
     * Checks only the lexical shape, not that month, day, hour or minute are in range as Saxon
     * does.
     */
    public static final BuiltInAtomicType DATE_TIME = new BuiltInAtomicType(StandardNames.XS_DATE_TIME, "xs:dateTime", null,
            "-?[0-9]{4,}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]+)?(Z|[+-][0-9]{2}:[0-9]{2})?");
    public static final BuiltInAtomicType NOTATION =
            new BuiltInAtomicType(StandardNames.XS_NOTATION, "xs:NOTATION", null, "(" + NCNAME + ":)?" + NCNAME);
    public static final BuiltInAtomicType ID = new BuiltInAtomicType(StandardNames.XS_ID, "xs:ID", STRING, NCNAME);
    public static final BuiltInAtomicType ANY_ATOMIC = new BuiltInAtomicType(StandardNames.XS_ANY_ATOMIC_TYPE, "xs:anyAtomicType");
    public static final BuiltInAtomicType QNAME = new BuiltInAtomicType(StandardNames.XS_QNAME, "xs:QName");

    private final int fingerprint;
    private final String displayName;
    private final BuiltInAtomicType base;
    private final String pattern;

    private BuiltInAtomicType(int fingerprint, String displayName) {
        this(fingerprint, displayName, null, null);
    }

    private BuiltInAtomicType(int fingerprint, String displayName, BuiltInAtomicType base, String pattern) {
        this.fingerprint = fingerprint;
        this.displayName = displayName;
        this.base = base;
        this.pattern = pattern;
        BuiltInType.register(fingerprint, this);
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return displayName.substring(3);
    }

    public String getTargetNamespace() {
        return StandardNames.XS;
    }

    public String getDescription() {
        return displayName;
    }

    public SchemaType getBaseType() {
        return base;
    }

    /** The fingerprint of the primitive type: that of the type itself, or of the root of its base types. */
    public int getPrimitiveType() {
        return base == null || this == INTEGER ? fingerprint : base.getPrimitiveType();
    }

    /**
     * Leaves out xs:nonNegativeInteger and xs:positiveInteger, which Saxon counts as numeric.
     */
    public boolean isNumeric() {
        return this == DECIMAL || this == DOUBLE || this == FLOAT || this == INTEGER;
    }

    public boolean isAtomicType() {
        return true;
    }

    public boolean isIdType() {
        return this == ID;
    }

    public boolean isNamespaceSensitive() {
        return this == NOTATION;
    }

    public int getWhitespaceAction() {
        return this == STRING || this == UNTYPED_ATOMIC ? Whitespace.PRESERVE : Whitespace.COLLAPSE;
    }

    public SchemaType getBuiltInBaseType() {
        return this;
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        ConversionResult result = convert(value, rules);
        return result instanceof ValidationFailure ? (ValidationFailure) result : null;
    }

    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        ConversionResult result = convert(value, rules);
        if (result instanceof ValidationFailure) {
            throw ((ValidationFailure) result).makeException();
        }
        return (AtomicValue) result;
    }

    private ConversionResult convert(CharSequence value, ConversionRules rules) {
        String s = Whitespace.applyWhitespaceNormalization(getWhitespaceAction(), value).toString();
        ConversionResult result;
        if (pattern != null) {
            // A matching string comes back as a plain StringValue, whereas Saxon gives a value of
            // the type itself, such as a date-time or an xs:anyURI value. The namespace resolver
            // is ignored, so an xs:NOTATION prefix is never checked against declared namespaces.
            result = s.matches(pattern) ? new StringValue(s) : null;
        } else {
            BuiltInAtomicType target = this;
            while (target.base != null && target != INTEGER) {
                target = target.base;
            }
            // Subtypes of xs:integer come back as xs:integer values, whereas Saxon labels them
            // with their own type.
            result = Converter.convert(new StringValue(s), target, rules);
            if (result instanceof Int64Value && ((Int64Value) result).longValue() < (this == POSITIVE_INTEGER ? 1 : 0)
                    && target != this) {
                result = null;
            }
        }
        return result == null || result instanceof ValidationFailure
                ? new ValidationFailure("The value \"" + value + "\" is not a valid " + displayName) : result;
    }

    public StringConverter getStringConverter(ConversionRules rules) {
        return new StringConverter(this, rules);
    }

    @Override
    public String toString() {
        return displayName;
    }
}
