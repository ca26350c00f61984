/* Stand-in for the host engine's Function: a function item, with only the members this project calls. */
package net.sf.saxon.om;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.query.AnnotationList;
import net.sf.saxon.trans.XPathException;

public interface Function extends Item, Callable {

    int getArity();

    StructuredQName getFunctionName();

    default AnnotationList getAnnotations() {
        return AnnotationList.EMPTY;
    }

    default CharSequence getStringValueCS() {
        throw new UnsupportedOperationException("A function item has no string value");
    }

    default String getStringValue() {
        return getStringValueCS().toString();
    }

    default AtomicSequence atomize() throws XPathException {
        throw new XPathException("Cannot atomize a function item", "FOTY0013");
    }
}
