/* Stand-in for the host engine's CallableFunction: a function item whose calls go to a Callable. */
package net.sf.saxon.functions;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

public class CallableFunction implements Function {

    private final int arity;
    private final Callable callable;

    /**
     * The type argument is ignored, whereas Saxon keeps it as the function item's type.
     */
    public CallableFunction(int arity, Callable callable, ItemType type) {
        this.arity = arity;
        this.callable = callable;
    }

    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        if (args.length != arity) {
            throw new XPathException("Function expects " + arity + " arguments, not " + args.length, "XPTY0004");
        }
        return callable.call(context, args);
    }

    public int getArity() {
        return arity;
    }

    /** An anonymous function: it has no name. */
    public StructuredQName getFunctionName() {
        return null;
    }
}
