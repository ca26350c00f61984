/* Stand-in for the host engine's Validation: the codes of the schema validation modes this project uses. */
package net.sf.saxon.lib;

public final class Validation {

    public static final int STRIP = ParseOptions.STRIP;
    public static final int BY_TYPE = 8;

    private Validation() {
    }
}
