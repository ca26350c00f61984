package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;

/**
 * XSD 1.1: This class represents a reference resolved at fixup time to an
 * element or attribute declaration
 */

public class SimpleComponentReference extends SchemaStructure  implements ComponentReference {

    private StructuredQName targetComponentName = null;
    private boolean dangling = false;
    protected SchemaComponent target;
    protected int symbolSpace;

    /**
     * This leaves symbolSpace at 0, which tryToResolve rejects unless a subclass assigns one of
     * the accepted codes.
     */
    protected SimpleComponentReference() {
    }


    /**
     * Create the reference.
     *
     * @param symbolSpace element or attribute name
     * @param qName The QName of the element or attribute being referenced
     */
    public SimpleComponentReference(int symbolSpace, StructuredQName qName, EnterpriseConfiguration config) {
        setConfiguration(config);
        this.symbolSpace = symbolSpace;
        setTargetComponentName(qName);
    }

    /**
     * Determine whether the target object has been resolved yet
     * @return true if the target object has been successfully resolved.
     */

    public boolean isResolved() {
        return target != null;
    }

    /**
     * Set the name of the target component
     */

    public void setTargetComponentName(StructuredQName qName) {
       targetComponentName = qName;
    }

    /**
     * Get the name of the target component, if known
     *
     * @return the target component name
     */

    public StructuredQName getTargetComponentName() {
        return targetComponentName;
    }

    /**
     * Get the symbol space of the target component
     */

    public int getSymbolSpace() {
        return symbolSpace;
    }

    /**
     * Get the target component of the reference
     * @return the schema component that the reference resolves to
     */

    public SchemaComponent getTarget() throws MissingComponentException {
        if (target == null) {
            // An unresolved or dangling reference throws here rather than returning null.
            throw new MissingComponentExceptionImpl(this);
        }
        return target;
    }

    /**
     * Set the target of the reference (only done once the target has been resolved)
     *
     * @param target the target object of the reference
     */
    public void setTarget(SchemaComponent target) {
        this.target = target;
    }


    /**
     * Attempt to resolve the component reference; marks the reference as dangling
     * if it cannot be resolved
     *
     * @param compiler the SchemaCompiler
     */
    public void tryToResolve(SchemaCompiler compiler) {
        // Once a reference is marked dangling, it is never looked up again. The prepared schema is
        // searched first and the super schema second; the reference is marked dangling only when
        // both miss.
        if (!dangling) {
            if (target == null) {
                tryToResolve(compiler.getPreparedSchema());
            }
            if (target == null) {
                tryToResolve(compiler.getConfiguration().getSuperSchema());
            }
            if (target == null) {
                dangling = true;
            }
        }
    }


    /**
     * Attempt to resolve the component reference against the given schema
     *
     * @param schema the schema to search
     */

    private void tryToResolve(PreparedSchema schema) {
        // Code 801 selects element declarations and 802 attribute declarations. Any other value
        // throws, so the symbol space must be set to one of these before resolution.
        switch(symbolSpace) {
            case 801:
                target = schema.getElementDecl(getTargetComponentName());
                break;
            case 802:
                target = schema.getAttributeDecl(getTargetComponentName());
                break;
            default:
                throw new IllegalStateException();
        }
    }


    /**
     * Was this reference created as a forwards reference, and can this not be resolved?
     *
     * @return true if this stands for a forwards reference that cannot be resolved
     */

    public boolean isDangling() {
        return dangling;
    }

}
