package com.welromex.ee.trans;

import com.welromex.ee.stream.ComponentInversion;

import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.trans.XPathException;

/**
 * A template rule that can be applied to streamed nodes: a consuming body is run in inverted
 * form.
 */
public class TemplateRuleEE extends TemplateRule {

    private ComponentInversion inversion;

    /**
     * Make the inverted form of the body, if this has not already been done.
     */
    public void makeInversion() throws XPathException {
        if (inversion == null) {
            ComponentInversion inv = new ComponentInversion(getBody());
            inv.setStackFrame(getStackFrameMap());
            inv.invert(false);
            inversion = inv;
        }
    }

    public ComponentInversion getInversion() throws XPathException {
        makeInversion();
        return inversion;
    }
}
