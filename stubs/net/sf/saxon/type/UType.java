/* Stand-in for the host engine's UType: a set of item kinds, held as bits. */
package net.sf.saxon.type;

import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;

public final class UType {

    public static final UType VOID = new UType(0);
    public static final UType DOCUMENT = new UType(1 << Type.DOCUMENT);
    public static final UType ELEMENT = new UType(1 << Type.ELEMENT);
    public static final UType ATTRIBUTE = new UType(1 << Type.ATTRIBUTE);
    public static final UType PARENT_NODE_KINDS = DOCUMENT.union(ELEMENT);
    public static final UType ANY_NODE = new UType((1 << 14) - 1);
    public static final UType ANY = new UType(-1);

    private final int bits;

    private UType(int bits) {
        this.bits = bits;
    }

    /** The UType of the nodes of one kind. */
    public static UType fromNodeKind(int kind) {
        return kind == Type.NODE ? ANY_NODE : new UType(1 << kind);
    }

    public UType union(UType other) {
        return new UType(bits | other.bits);
    }

    public UType intersection(UType other) {
        return new UType(bits & other.bits);
    }

    public boolean overlaps(UType other) {
        return (bits & other.bits) != 0;
    }

    /** The most specific item type of the stand-in that matches every item of these kinds. */
    public ItemType toItemType() {
        // Only element or document alone gets a kind test here; attribute or text alone gives
        // AnyNodeTest, where Saxon gives the matching kind test.
        if (equals(ELEMENT) || equals(DOCUMENT)) {
            return NodeKindTest.makeNodeKindTest(Integer.numberOfTrailingZeros(bits));
        }
        return (bits & ~ANY_NODE.bits) == 0 ? AnyNodeTest.getInstance() : AnyItemType.getInstance();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UType && ((UType) other).bits == bits;
    }

    @Override
    public int hashCode() {
        return bits;
    }
}
