/* Stand-in for the host engine's ItemType, with only the members this project calls. */
package net.sf.saxon.type;

public interface ItemType {

    /** The fingerprint of the primitive type of the items. */
    int getPrimitiveType();

    /** The kinds of item the type matches. */
    default UType getUType() {
        return UType.ANY;
    }
}
