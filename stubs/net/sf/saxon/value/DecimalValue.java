/* Stand-in for the host engine's DecimalValue: an xs:decimal or a value of one of its subtypes,
 * whose string value is in canonical form. */
package net.sf.saxon.value;

public abstract class DecimalValue extends NumericValue {
}
