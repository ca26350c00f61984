/* Stand-in for the host engine's Type, with only the members this project calls. */
package net.sf.saxon.type;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.AtomicValue;

public final class Type {

    public static final short NODE = 0;
    public static final short ELEMENT = 1;
    public static final short ATTRIBUTE = 2;
    public static final short TEXT = 3;
    public static final short PROCESSING_INSTRUCTION = 7;
    public static final short COMMENT = 8;
    public static final short DOCUMENT = 9;
    public static final short STOPPER = 11;
    public static final short PARENT_POINTER = 12;
    public static final short NAMESPACE = 13;
    public static final short FUNCTION = 99;

    private Type() {
    }

    /** A name for the type of an item, for messages. */
    public static String displayTypeName(Item item) {
        return item instanceof NodeInfo ? "node()" : item instanceof AtomicValue
                ? ((AtomicValue) item).getPrimitiveType().getDisplayName() : "function(*)";
    }

    /** Whether values of the two types can always be compared: same type, both numeric, or both string-like. */
    public static boolean isGuaranteedComparable(BuiltInAtomicType t1, BuiltInAtomicType t2, boolean ordered) {
        // Unlike Saxon, which also treats xs:anyURI as comparable with xs:string and
        // xs:untypedAtomic, this stub counts only those two as string-like, so anyURI against
        // string gives false here.
        return t1 == t2 || t1.isNumeric() && t2.isNumeric() || isStringLike(t1) && isStringLike(t2);
    }

    /** The kind and name of a node, as in element(item) or text(). */
    public static String displayTypeName(NodeInfo node) {
        switch (node.getNodeKind()) {
            case ELEMENT:
                return "element(" + node.getDisplayName() + ')';
            case ATTRIBUTE:
                return "attribute(" + node.getDisplayName() + ')';
            case TEXT:
                return "text()";
            case COMMENT:
                return "comment()";
            case PROCESSING_INSTRUCTION:
                return "processing-instruction()";
            case DOCUMENT:
                return "document-node()";
            default:
                return "node()";
        }
    }

    private static boolean isStringLike(BuiltInAtomicType t) {
        return t == BuiltInAtomicType.STRING || t == BuiltInAtomicType.UNTYPED_ATOMIC;
    }
}
