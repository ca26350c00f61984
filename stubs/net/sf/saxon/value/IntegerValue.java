/* Stand-in for the host engine's IntegerValue: the xs:integer values. */
package net.sf.saxon.value;

public abstract class IntegerValue extends DecimalValue {
}
