/* Stand-in for the host engine's AtomicSequence, with only the members this project calls. */
package net.sf.saxon.om;

import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.value.AtomicValue;

public interface AtomicSequence extends GroundedValue, Iterable<AtomicValue> {

    AtomicValue head();

    AtomicIterator iterate();

    AtomicValue itemAt(int n);

    CharSequence getCanonicalLexicalRepresentation();

    Comparable getSchemaComparable();

    CharSequence getStringValueCS();

    String getStringValue();
}
