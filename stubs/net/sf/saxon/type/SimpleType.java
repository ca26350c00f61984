/* Stand-in for the host engine's SimpleType, with only the members this project calls. */
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.value.Whitespace;

public interface SimpleType extends SchemaType {

    /** Null if the value is valid, else the failure. */
    ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules);

    AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException;

    /** The built-in type this one is derived from, or itself if it is built in. */
    SchemaType getBuiltInBaseType();

    default int getWhitespaceAction() {
        return Whitespace.COLLAPSE;
    }

    default boolean isNamespaceSensitive() {
        return false;
    }

    default boolean isAtomicType() {
        return false;
    }
}
