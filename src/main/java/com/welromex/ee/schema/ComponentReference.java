/*
 * Lets a component name another component that may not exist yet. validateReference calls
 * tryToResolve first, then isResolved, and reads getTarget only once the reference is resolved.
 */
package com.welromex.ee.schema;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;

/**
 * A reference by name to a schema component, resolved during fixup.
 */
public interface ComponentReference {

    StructuredQName getTargetComponentName();

    /**
     * Get the symbol space of the target: 801 element declarations, 802 attribute declarations, 803 types
     */
    int getSymbolSpace();

    boolean isResolved();

    boolean isDangling();

    void tryToResolve(SchemaCompiler compiler);

    SchemaComponent getTarget() throws MissingComponentException;
}
