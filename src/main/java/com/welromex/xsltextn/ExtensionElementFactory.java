package com.welromex.xsltextn;

import net.sf.saxon.style.StyleElement;

/**
 * A factory for the extension instructions of one namespace: the stylesheet compiler asks it for the
 * class that implements each element it finds in that namespace.
 */
public interface ExtensionElementFactory {

    /**
     * Get the class that implements an extension instruction.
     *
     * @param localname the local name of the element
     * @return the class implementing the element, or null if the name is not recognized.
     */
    Class<? extends StyleElement> getExtensionClass(String localname);
}
