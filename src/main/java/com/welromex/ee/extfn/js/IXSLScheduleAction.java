/*
 * Compiles the ixsl:schedule-action instruction into a call of IXSLFunctionSet's schedule-action
 * function. prepareAttributes reads the wait, document and http-request attributes and insists
 * that exactly one is present. validate type-checks them, fills in defaults and restricts the
 * children. compile then turns the children into the action argument and picks the three- or
 * four-argument form, depending on whether http-request was given. In this function set both forms
 * are bound to Stub, so they fail outside Saxon-JS.
 */
package com.welromex.ee.extfn.js;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLCallTemplate;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.Int64Value;

/**
 * An ixsl:schedule-action element in the stylesheet. <br>
 */

public class IXSLScheduleAction extends StyleElement {

    private Expression wait;
    private Expression document;
    private Expression httpRequest;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    public boolean mayContainSequenceConstructor() {
        return true;
    }

    @Override
    public void prepareAttributes() throws XPathException {

        AttributeCollection atts = getAttributeList();
        int count = 0;
        for (int i = 0; i < atts.getLength(); i++) {
            String attName = atts.getQName(i);
            if (attName.equals("wait")) {
                // The wait and http-request attributes are XPath expressions, while document is an
                // attribute value template.
                wait = makeExpression(atts.getValue(i), i);
                count++;
            } else if (attName.equals("document")) {
                document = makeAttributeValueTemplate(atts.getValue(i), i);
                count++;
            } else if (attName.equals("http-request")) {
                httpRequest = makeExpression(atts.getValue(i), i);
                count++;
            } else {
                checkUnknownAttribute(atts.getNodeName(i));
            }
        }
        // Each recognised attribute adds one to count. With both wait and document set, count is
        // 2, and with none it is 0; either case is reported as XTSE0010.
        if (count != 1) {
            compileError("Exactly one attribute should be set on ixsl:schedule-action", "XTSE0010");
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        wait = typeCheck("wait", wait);
        document = typeCheck("document", document);
        httpRequest = typeCheck("http-request", httpRequest);

        // Defaults are filled in after type checking. An integer 0 satisfies the registered
        // exactly-one integer wait argument, and an empty sequence satisfies the zero-or-one
        // document argument.
        if (wait == null) {
            wait = Literal.makeLiteral(Int64Value.ZERO);
        }
        if (document == null) {
            document = Literal.makeEmptySequence();
        }
        // The instruction may have no child at all. If it has one, that child must be
        // xsl:call-template, and a second child of any kind is an error.
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child1 = kids.next();
        if (!(child1 == null || child1 instanceof XSLCallTemplate)) {
            compileError("Only xsl:call-template is allowed within ixsl:schedule-action", "XTSE0010");
        }
        NodeInfo child2 = kids.next();
        if (child2 != null) {
            compileError("Only one child permitted within ixsl:schedule-action", "XTSE0010");
        }

    }


    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        // compileSequenceConstructor can return null when there are no children, so an empty
        // sequence is used as the action argument instead.
        Expression action = compileSequenceConstructor(exec, decl, true);
        if (action == null) {
            action = Literal.makeEmptySequence();
        }
        Expression e;
        // Without http-request the three-argument form is used. Otherwise the request expression
        // becomes the fourth argument, which the registered signature types as an optional map.
        if (httpRequest == null) {
            e = IXSLFunctionSet.getInstance().makeFunction("schedule-action", 3).makeFunctionCall(wait, document, action);
        } else {
            e = IXSLFunctionSet.getInstance().makeFunction("schedule-action", 4).makeFunctionCall(wait, document, action, httpRequest);
        }
        e.setRetainedStaticContext(makeRetainedStaticContext());
        return e;
    }


}
