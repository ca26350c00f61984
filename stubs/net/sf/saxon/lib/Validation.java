/* Stand-in for the host engine's Validation: the schema validation modes. */
package net.sf.saxon.lib;

public final class Validation {

    public static final int STRICT = 1;
    public static final int LAX = 2;
    public static final int PRESERVE = ParseOptions.PRESERVE;
    public static final int STRIP = ParseOptions.STRIP;
    public static final int BY_TYPE = 8;

    private Validation() {
    }
}
