package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;

/**
 * Streaming adjunct for the context item expression.
 */
public class ContextItemExprAdjunct extends StreamingAdjunct {

    public Pattern toStreamingPattern(Configuration config) {
        // As a streaming pattern, the context item is represented by the anchor pattern.
        return AnchorPattern.getInstance();
    }

    /**
     * Compute the streamability of the context item expression: it is motionless,
     * with the posture of the context item.
     *
     * @param contextInfo the static context item type
     * @param reasons a list which if provided will be populated with messages explaining
     *                the reasons why the expression is not streamable
     * @return the posture and sweep of the expression
     */

    public PostureAndSweep computeStreamability(ContextItemStaticInfo contextInfo, List<String> reasons) {
        // The static info must be the EE subclass, because the posture is read from it. Any other
        // subclass causes a ClassCastException.
        return new PostureAndSweep(((ContextItemStaticInfoEE)contextInfo).getContextItemPosture(), Sweep.MOTIONLESS);
    }

}
