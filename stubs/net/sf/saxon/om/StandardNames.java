/* Stand-in for the host engine's StandardNames: fingerprints of the built-in names, below the user range of NamePool. */
package net.sf.saxon.om;

public final class StandardNames {

    public static final int XS_STRING = 513;
    public static final int XS_BOOLEAN = 514;
    public static final int XS_DECIMAL = 515;
    public static final int XS_FLOAT = 516;
    public static final int XS_DOUBLE = 517;
    public static final int XS_INTEGER = 518;
    public static final int XS_UNTYPED_ATOMIC = 519;
    public static final int XS_ANY_ATOMIC_TYPE = 520;
    public static final int XS_QNAME = 521;
    public static final int XS_DATE_TIME = 522;

    private StandardNames() {
    }
}
