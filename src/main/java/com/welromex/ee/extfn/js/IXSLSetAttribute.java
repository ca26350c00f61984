/*
 * Turns an ixsl:set-attribute element into an expression in three stages: prepareAttributes reads
 * the name and select attributes, validate type-checks them, and compile builds a call of the ixsl
 * function named by getFunctionName with the arguments from getArguments. Subclasses extend it by
 * overriding prepareAttribute, getFunctionName and getArguments, which is how IXSLSetProperty adds
 * its object argument.
 */
package com.welromex.ee.extfn.js;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;

/**
 * An ixsl:set-attribute element in the stylesheet: sets the attribute named by the name attribute
 * to the value of the select expression. <br>
 */

public class IXSLSetAttribute extends StyleElement {

    protected Expression name;
    protected Expression select;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    public boolean mayContainSequenceConstructor() {
        // The element has no sequence constructor of its own, so the value to set comes only from
        // select.
        return false;
    }

    @Override
    public void prepareAttributes() throws XPathException {

        AttributeCollection atts = getAttributeList();

        for (int i = 0; i < atts.getLength(); i++) {
            String attName = atts.getQName(i);
            if (attName.equals("name")) {
                // The name is trimmed and parsed as an attribute value template, so any braced
                // parts are evaluated at run time; select is parsed as a plain expression.
                name = makeAttributeValueTemplate(Whitespace.trim(atts.getValue(i)), i);
            } else if (attName.equals("select")) {
                select = makeExpression(atts.getValue(i), i);
            } else if (!prepareAttribute(attName, atts.getValue(i), i)) {
                checkUnknownAttribute(atts.getNodeName(i));
            }
        }

        // Both attributes are required; absence is reported only after the loop, once every
        // attribute has been examined.
        if (name == null) {
            reportAbsence("name");
        }
        if (select == null) {
            reportAbsence("select");
        }
    }

    /**
     * Take an attribute known only to a subclass.
     *
     * @return false if the attribute is not known
     */
    protected boolean prepareAttribute(String attName, String value, int index) throws XPathException {
        return false;
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        name = typeCheck("name", name);
        select = typeCheck("select", select);
    }

    /**
     * The name of the ixsl function that the instruction compiles to.
     */
    protected String getFunctionName() {
        return "set-attribute";
    }

    /**
     * The arguments of the call to that function.
     */
    protected Expression[] getArguments() {
        return new Expression[]{name, select};
    }

    /**
     * The function is looked up by name and arity, so the length of getArguments() must match a
     * defined function: 2 for set-attribute, 3 for set-property.
     */
    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        // Like the other ixsl instructions, this compiles to a call of the function of the same name,
        // which is a Stub outside the JavaScript edition.
        Expression e = IXSLFunctionSet.getInstance().makeFunction(getFunctionName(), getArguments().length)
                .makeFunctionCall(getArguments());
        // The call receives this element's static context.
        e.setRetainedStaticContext(makeRetainedStaticContext());
        return e;
    }
}
