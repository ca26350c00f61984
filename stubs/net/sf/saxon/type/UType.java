/* Stand-in for the host engine's UType, with only the members this project calls. */
package net.sf.saxon.type;

public final class UType {

    public static final UType ELEMENT = new UType();
    public static final UType ATTRIBUTE = new UType();

    private UType() {
    }
}
