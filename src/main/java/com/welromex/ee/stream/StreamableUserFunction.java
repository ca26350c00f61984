package com.welromex.ee.stream;

import java.util.ArrayList;

import net.sf.saxon.expr.instruct.TraceExpression;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.trans.XPathException;

/**
 * A StreamableUserFunction is a user-defined function with a declared streamability category
 * that requires streaming. To be used in streamed evaluation, the function body is inverted
 * in the same way as an xsl:template rule.
 */
public class StreamableUserFunction extends UserFunction {

    private ComponentInversion inversion;

    public StreamableUserFunction() {
        // no action
    }

    /**
     * Make an inverted version of the function, if this has not already been done
     * @throws XPathException if tracing is enabled, or if the function body cannot be inverted
     */

    public void makeInversion() throws XPathException {
        // The inversion is built at most once. Later calls do nothing and keep the first
        // inversion.
        if (inversion == null) {
            // With tracing enabled the body is wrapped in a TraceExpression, and such a body is
            // rejected rather than inverted.
            if (getBody() instanceof TraceExpression) {
                throw new XPathException("Saxon restriction: code that uses streaming cannot be compiled with tracing enabled", "SXST0065", this);
            }
            ComponentInversion inv = new ComponentInversion(getBody());
            inv.setStackFrame(getStackFrameMap());
            inv.invert(true);
            inversion = inv;
        }
    }

    public ComponentInversion getInversion() {
        return inversion;
    }

    @Override
    public void prepareForStreaming() throws XPathException {
        if (getDeclaredStreamability().isStreaming()) {
            // Streamability is computed first with an absent context item, so the body's posture
            // and sweep are cached before inversion. The reasons list is discarded.
            Streamability.getStreamability(getBody(), ContextItemStaticInfo.ABSENT, new ArrayList<String>());
            makeInversion();
        }
    }
}
