/* Stand-in for the host engine's ConversionResult: a converted value or a ValidationFailure. */
package net.sf.saxon.type;

public interface ConversionResult {
}
