/*
 * Builds its message from the reference: symbol space 801 gives "element declaration", 802 gives
 * "attribute declaration", and any other gives "type", followed by the target name in Clark form.
 */
package com.welromex.ee.schema;

import net.sf.saxon.type.MissingComponentException;

/**
 * The exception raised when a reference to a schema component has not been resolved.
 */
public class MissingComponentExceptionImpl extends MissingComponentException {

    public MissingComponentExceptionImpl(ComponentReference reference) {
        super("No " + (reference.getSymbolSpace() == 801 ? "element declaration"
                : reference.getSymbolSpace() == 802 ? "attribute declaration" : "type")
                + " named " + reference.getTargetComponentName().getClarkName() + " is present in the schema");
    }
}
