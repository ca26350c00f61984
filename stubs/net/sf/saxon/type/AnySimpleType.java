/* Stand-in for the host engine's AnySimpleType: xs:anySimpleType, which every string matches. */
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Whitespace;

public final class AnySimpleType implements SimpleType {

    private static final AnySimpleType INSTANCE = new AnySimpleType();

    private AnySimpleType() {
    }

    public static AnySimpleType getInstance() {
        return INSTANCE;
    }

    public int getFingerprint() {
        return StandardNames.XS_ANY_SIMPLE_TYPE;
    }

    public String getName() {
        return "anySimpleType";
    }

    public int getWhitespaceAction() {
        return Whitespace.PRESERVE;
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        return null;
    }

    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules) {
        return new UntypedAtomicValue(value);
    }

    public SchemaType getBuiltInBaseType() {
        return this;
    }
}
