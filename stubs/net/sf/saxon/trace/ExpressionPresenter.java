/* Stand-in for the host engine's ExpressionPresenter: sends an expression tree to a Receiver as export elements. */
package net.sf.saxon.trace;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Untyped;

public class ExpressionPresenter {

    /** The namespace of the elements of an export. */
    public static final String NAMESPACE = "http://ns.welromex.com/xslt/export";

    private final Receiver receiver;
    private String childRole;
    private boolean inStartTag;

    public ExpressionPresenter(Receiver receiver) {
        this.receiver = receiver;
    }

    public Receiver getReceiver() {
        return receiver;
    }

    /** Starts the element for an expression, taking the role set for it by its parent. */
    public void startElement(String name, Expression expr) throws XPathException {
        // The expression is ignored here; Saxon's presenter also uses it to write location
        // attributes, such as the line number, on the element.
        finishStartTag();
        receiver.startElement(new FingerprintedQName("", NAMESPACE, name), Untyped.getInstance(), null, 0);
        inStartTag = true;
        if (childRole != null) {
            emitAttribute("role", childRole);
            childRole = null;
        }
    }

    /** An error of the receiver is passed on unchecked, as in the host. */
    public void emitAttribute(String name, String value) {
        try {
            receiver.attribute(new FingerprintedQName("", "", name), BuiltInAtomicType.UNTYPED_ATOMIC, value, null, 0);
        } catch (XPathException e) {
            throw new UncheckedXPathException(e);
        }
    }

    /** Sets the role of the next child element. */
    public void setChildRole(String role) {
        childRole = role;
    }

    public void endElement() throws XPathException {
        finishStartTag();
        receiver.endElement();
    }

    public void close() throws XPathException {
        receiver.close();
    }

    private void finishStartTag() throws XPathException {
        if (inStartTag) {
            receiver.startContent();
            inStartTag = false;
        }
    }
}
