/* Stand-in for the host engine's ErrorType: the type that no item matches. */
package net.sf.saxon.type;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;

public final class ErrorType extends NodeTest {

    private static final ErrorType INSTANCE = new ErrorType();

    private ErrorType() {
    }

    public static ErrorType getInstance() {
        return INSTANCE;
    }

    public boolean matchesNode(NodeInfo node) {
        return false;
    }

    public UType getUType() {
        return UType.VOID;
    }
}
