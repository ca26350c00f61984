package com.welromex.ee.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.QNameValue;

/**
* This class implements the function saxon:schema(), allowing the schema to be returned
 * as a function item. If called with no arguments, returns the schema as a function item.
 * If called with two arguments, a string and a QName, the result is the corresponding
 * schema component as a function item, or the empty sequence if no such component exists.
*/

public class SchemaFn extends SystemFunction {
    public SchemaFn() {
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Zero arguments returns the whole schema. Two arguments selects one component by a kind
        // string and a QName.
        if (arguments.length == 0) {
            return context.getConfiguration().getSchemaAsFunctionItem();
        } else if (arguments.length == 2) {
            Function f = context.getConfiguration().getSchemaComponentAsFunctionItem(arguments[0].head().getStringValue(), (QNameValue)arguments[1].head());
            // A null result means no such component exists, which the function reports as the
            // empty sequence.
            if (f == null) {
                return EmptySequence.getInstance();
            } else {
                return f;
            }

        } else {
            // The function set registers only arities 0 and 2, so other counts reach here only
            // through a different registration.
            throw new XPathException("Call to saxon:schema() requires either 0 or 2 arguments");
        }

    }
}
