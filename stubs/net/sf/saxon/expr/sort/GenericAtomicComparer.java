/* Stand-in for the host engine's GenericAtomicComparer: compares values of any comparable types. */
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;

public class GenericAtomicComparer implements AtomicComparer {

    private final StringCollator collator;
    private final XPathContext context;

    public GenericAtomicComparer(StringCollator collator, XPathContext context) {
        this.collator = collator;
        this.context = context;
    }

    public StringCollator getCollator() {
        return collator;
    }

    public AtomicComparer provideContext(XPathContext context) {
        return new GenericAtomicComparer(collator, context);
    }

    /**
     * Numbers compare as doubles, so Double.compare puts 0.0 above -0.0, although XPath treats
     * them as equal. Unlike Saxon, any other mix of types, such as a number against a string,
     * falls back to a string comparison instead of failing.
     */
    public int compareAtomicValues(AtomicValue a, AtomicValue b) {
        if (a instanceof NumericValue && b instanceof NumericValue) {
            return Double.compare(((NumericValue) a).getDoubleValue(), ((NumericValue) b).getDoubleValue());
        } else if (a instanceof BooleanValue && b instanceof BooleanValue) {
            return Boolean.compare(((BooleanValue) a).effectiveBooleanValue(), ((BooleanValue) b).effectiveBooleanValue());
        }
        return collator.compareStrings(a.getStringValueCS(), b.getStringValueCS());
    }

    public String save() {
        return "GAC|" + collator.getCollationURI();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GenericAtomicComparer && ((GenericAtomicComparer) other).collator.equals(collator);
    }

    @Override
    public int hashCode() {
        return collator.hashCode();
    }
}
