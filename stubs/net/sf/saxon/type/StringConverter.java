/* Stand-in for the host engine's StringConverter: converts a value, by its string form, to one type. */
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.value.AtomicValue;

public class StringConverter {

    private final BuiltInAtomicType target;
    private final ConversionRules rules;

    public StringConverter(BuiltInAtomicType target, ConversionRules rules) {
        this.target = target;
        this.rules = rules;
    }

    public ConversionResult convert(AtomicValue input) {
        return Converter.convert(input, target, rules);
    }
}
