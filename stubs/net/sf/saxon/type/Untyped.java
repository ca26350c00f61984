/* Stand-in for the host engine's Untyped, with only the members this project calls. */
package net.sf.saxon.type;

public final class Untyped implements SchemaType {

    private static final Untyped INSTANCE = new Untyped();

    private Untyped() {
    }

    public static Untyped getInstance() {
        return INSTANCE;
    }
}
