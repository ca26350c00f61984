/* Stand-in for the host engine's StringValue, with only the members this project calls. */
package net.sf.saxon.value;

public class StringValue extends AtomicValue {

    protected final CharSequence value;

    public StringValue(CharSequence value) {
        this.value = value;
    }

    public CharSequence getStringValueCS() {
        return value;
    }

    public Comparable getSchemaComparable() {
        return getStringValue();
    }
}
