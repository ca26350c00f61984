/* Stand-in for the host engine's UserFunction: a function declared in a stylesheet. */
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.XPathException;

public class UserFunction extends Actor implements Location {

    private Expression body;
    private SlotManager stackFrameMap;
    private FunctionStreamability declaredStreamability = FunctionStreamability.UNCLASSIFIED;

    public void setBody(Expression body) {
        this.body = body;
    }

    public Expression getBody() {
        return body;
    }

    public void setStackFrameMap(SlotManager map) {
        stackFrameMap = map;
    }

    public SlotManager getStackFrameMap() {
        return stackFrameMap;
    }

    public void setDeclaredStreamability(FunctionStreamability streamability) {
        declaredStreamability = streamability;
    }

    public FunctionStreamability getDeclaredStreamability() {
        return declaredStreamability;
    }

    /** Called when the function is ready to be used; nothing needs doing in the host. */
    public void prepareForStreaming() throws XPathException {
    }

    public String getPublicId() {
        return null;
    }

    public String getSystemId() {
        return null;
    }

    public int getLineNumber() {
        // The position is always unknown here; Saxon reports where the function is declared.
        return -1;
    }

    public int getColumnNumber() {
        return -1;
    }

    public Location saveLocation() {
        return this;
    }
}
