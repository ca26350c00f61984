/*
 * Adds streaming support to a template rule. The compiler records whether the rule's mode was
 * declared streamable, and isActuallyStreamable checks the posture and sweep of the body. The
 * inverted body is built on first request through makeInversion or getInversion and cached after
 * that.
 */
package com.welromex.ee.trans;

import com.welromex.ee.stream.ComponentInversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;

import java.util.List;

import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.trans.XPathException;

/**
 * A template rule that can be applied to streamed nodes: a consuming body is run in inverted
 * form.
 */
public class TemplateRuleEE extends TemplateRule {

    private ComponentInversion inversion;
    private boolean declaredStreamable;

    /** Set by the compiler for a rule of a mode declared with streamable="yes". */
    public void setDeclaredStreamable(boolean streamable) {
        declaredStreamable = streamable;
    }

    public boolean isDeclaredStreamable() {
        return declaredStreamable;
    }

    /**
     * Whether the body is grounded and not free-ranging, with any node as the context item; the
     * reasons why not are added to the list.
     */
    public boolean isActuallyStreamable(List<String> reasons) {
        PostureAndSweep ps = Streamability.getStreamability(getBody(), ContextItemStaticInfoEE.DEFAULT, reasons);
        if (ps.getPosture() != Posture.GROUNDED) {
            // Only a non-grounded posture is explained here, after whatever reasons Streamability
            // added; a grounded but free-ranging body returns false with no reason added by this
            // method.
            reasons.add("The body of the template rule is not grounded: its posture is " + ps.getPosture());
        }
        return ps.getPosture() == Posture.GROUNDED && ps.getSweep() != Sweep.FREE_RANGING;
    }

    /**
     * Make the inverted form of the body, if this has not already been done.
     */
    public void makeInversion() throws XPathException {
        // The field is assigned only after invert completes, so if invert throws, inversion stays
        // null and the next call tries again.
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
