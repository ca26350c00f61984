/*
 * Compiles the ixsl:remove-attribute instruction into a call of the two-argument remove-attribute
 * function from IXSLFunctionSet. Saxon's stylesheet compiler calls prepareAttributes, then
 * validate, then compile, and each step relies on the name and namespace fields set by the one
 * before. In this function set that function is bound to Stub, so running it outside Saxon-JS
 * raises an error.
 */
package com.welromex.ee.extfn.js;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * An ixsl:remove-attribute element in the stylesheet. <br>
 */

public class IXSLRemoveAttribute extends StyleElement {

    private Expression name;
    private Expression namespace;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    public boolean mayContainSequenceConstructor() {
        return false;
    }

    @Override
    public void prepareAttributes() throws XPathException {

        AttributeCollection atts = getAttributeList();

        for (int i = 0; i < atts.getLength(); i++) {
            String attName = atts.getQName(i);
            if (attName.equals("name")) {
                String nameAtt = Whitespace.trim(atts.getValue(i));
                // Both attributes are trimmed and then parsed as attribute value templates, so
                // name="{$n}" is evaluated at run time.
                name = makeAttributeValueTemplate(nameAtt, i);
            } else if (attName.equals("namespace")) {
                String namespaceAtt = Whitespace.trim(atts.getValue(i));
                namespace = makeAttributeValueTemplate(namespaceAtt, i);
            } else {
                checkUnknownAttribute(atts.getNodeName(i));
            }
        }

        // When there is no namespace attribute, an empty-string literal is used instead, so
        // compile always has two arguments to pass.
        if (namespace == null) {
            namespace = StringLiteral.makeLiteral(new StringValue(""));
        }

        // The name attribute is required; reportAbsence flags a missing one as a static error.
        if (name == null) {
            reportAbsence("name");
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        name = typeCheck("name", name);
        namespace = typeCheck("namespace", namespace);
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        // The arguments follow the registered signature: name first, then namespace, each exactly
        // one string.
        Expression e = IXSLFunctionSet.getInstance().makeFunction("remove-attribute", 2).makeFunctionCall(name, namespace);
        e.setRetainedStaticContext(makeRetainedStaticContext());
        return e;
    }


}
