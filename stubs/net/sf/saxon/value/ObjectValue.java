/* Stand-in for the host engine's ObjectValue: an item that wraps a Java object. */
package net.sf.saxon.value;

import net.sf.saxon.om.AbstractItem;
import net.sf.saxon.om.AtomicSequence;

public class ObjectValue<T> extends AbstractItem {

    private final T value;

    public ObjectValue(T value) {
        this.value = value;
    }

    public T getObject() {
        return value;
    }

    public CharSequence getStringValueCS() {
        return value.toString();
    }

    public String getStringValue() {
        return value.toString();
    }

    public AtomicSequence atomize() {
        return new StringValue(value.toString());
    }
}
