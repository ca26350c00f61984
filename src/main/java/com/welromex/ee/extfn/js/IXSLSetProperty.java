/*
 * Adds an object argument to the two arguments of set-attribute and switches the target function
 * to set-property. The base class still reads name and select.
 */
package com.welromex.ee.extfn.js;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.trans.XPathException;

/**
 * An ixsl:set-property element in the stylesheet: sets the property named by the name attribute of
 * the object given by the object expression (by default the context item) to the value of the select
 * expression. <br>
 */

public class IXSLSetProperty extends IXSLSetAttribute {

    private Expression object;

    @Override
    protected boolean prepareAttribute(String attName, String value, int index) throws XPathException {
        // Claims only the object attribute; name, select and any unknown attribute remain with the
        // base class.
        if (attName.equals("object")) {
            object = makeExpression(value, index);
            return true;
        }
        return false;
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        super.validate(decl);
        object = typeCheck("object", object);
        // Without an object attribute the context item is used, so once validate has run, the
        // third argument that getArguments returns is never null.
        if (object == null) {
            object = new ContextItemExpression();
        }
    }

    @Override
    protected String getFunctionName() {
        return "set-property";
    }

    @Override
    protected Expression[] getArguments() {
        return new Expression[]{name, select, object};
    }
}
