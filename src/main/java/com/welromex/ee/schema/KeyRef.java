/*
 * Links a keyref to the constraint it refers to. The link is null until setReferencedKey is
 * called.
 */
package com.welromex.ee.schema;

/**
 * An xs:keyref identity constraint: its values must match those of a key or unique constraint.
 */
public class KeyRef extends IdentityConstraint {

    private IdentityConstraint referencedKey;

    public IdentityConstraint getReferencedKey() {
        return referencedKey;
    }

    public void setReferencedKey(IdentityConstraint key) {
        referencedKey = key;
    }
}
