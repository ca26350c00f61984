/* Stand-in for the host engine's ConversionRules: the rules for converting between atomic types. */
package net.sf.saxon.lib;

public class ConversionRules {

    /** Copies these rules to another object; the stand-in has no rules to vary. */
    public void copyTo(ConversionRules target) {
    }
}
