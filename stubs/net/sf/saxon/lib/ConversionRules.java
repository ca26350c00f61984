/* Stand-in for the host engine's ConversionRules: the rules for converting between atomic types. */
package net.sf.saxon.lib;

public class ConversionRules {
}
