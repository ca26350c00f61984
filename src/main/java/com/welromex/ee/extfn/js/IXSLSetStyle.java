/*
 * Reuses all of the inherited property-setting behaviour and changes only the function name it
 * reports, which is set-style.
 */
package com.welromex.ee.extfn.js;

/**
 * An ixsl:set-style element in the stylesheet: sets the style property named by the name attribute
 * of the object given by the object expression (by default the context item) to the value of the
 * select expression. <br>
 */

public class IXSLSetStyle extends IXSLSetProperty {

    @Override
    protected String getFunctionName() {
        return "set-style";
    }
}
