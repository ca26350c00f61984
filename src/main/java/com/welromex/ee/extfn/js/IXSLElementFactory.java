package com.welromex.ee.extfn.js;

import com.welromex.xsltextn.ExtensionElementFactory;

import net.sf.saxon.style.StyleElement;

/**
 * This class acts as a factory for new XSLT elements defined in Saxon ixsl:
 * namespace.
 */

public class IXSLElementFactory implements ExtensionElementFactory {

    /**
     * Construct an element in the ixsl namespace.
     *
     * @param local the name of the element within the ixsl namespace
     * @return the class implementing the element, or null if the name is not recognized.
     */

    /*@Nullable*/
    public Class<? extends StyleElement> getExtensionClass(String local) {
        // Returns the class for each of the five instruction names, which match the instruction
        // functions registered in IXSLFunctionSet. Any other name gives null, so the caller
        // decides how to report it.
        if (local.equals("schedule-action")) {
            return IXSLScheduleAction.class;
        } else if (local.equals("set-attribute")) {
            return IXSLSetAttribute.class;
        } else if (local.equals("remove-attribute")) {
            return IXSLRemoveAttribute.class;
        } else if (local.equals("set-property")) {
            return IXSLSetProperty.class;
        } else if (local.equals("set-style")) {
            return IXSLSetStyle.class;
        } else {
            return null;
        }
    }

}
