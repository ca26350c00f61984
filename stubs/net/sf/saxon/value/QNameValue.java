/* Stand-in for the host engine's QNameValue: an xs:QName. */
package net.sf.saxon.value;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.BuiltInAtomicType;

public class QNameValue extends AtomicValue {

    private final StructuredQName qName;

    public QNameValue(String prefix, String uri, String localName) {
        this(new StructuredQName(prefix, uri, localName), BuiltInAtomicType.QNAME);
    }

    /**
     * The type label passed in is ignored in this stub, unlike Saxon, which keeps it as the
     * value's type label.
     */
    public QNameValue(StructuredQName qName, BuiltInAtomicType typeLabel) {
        this.qName = qName;
    }

    public StructuredQName getStructuredQName() {
        return qName;
    }

    public CharSequence getStringValueCS() {
        return qName.getDisplayName();
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.QNAME;
    }

    public AtomicMatchKey getXPathComparable(boolean ordered, StringCollator collator, int implicitTimezone) {
        return AtomicMatchKey.of(qName);
    }
}
