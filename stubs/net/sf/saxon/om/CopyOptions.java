/* Stand-in for the host engine's CopyOptions: the options of a node copy. */
package net.sf.saxon.om;

public final class CopyOptions {

    public static final int ALL_NAMESPACES = 2;

    private CopyOptions() {
    }
}
