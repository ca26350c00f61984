package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;

/**
 * This class represents a forwards reference to a schema component. The reference is
 * effectively a name; it is followed by a fixup phase in which the target of the reference
 * is resolved.
 *
 * It is also used as a catch-all referring to any type name, user-defined or built-in
 */

public class TypeReference extends SchemaStructure implements ComponentReference {

    private int fingerprint;
    private StructuredQName qName;
    private boolean dangling;
    private SchemaType target;


    /**
     * Create the reference.
     *
     * @param fp     fingerprint of the QName for which a type is referenced
     * @param config the EnterpriseConfiguration
     * @param locator position of the reference in the XML or XSD document (used when reporting failures)
     */
    public TypeReference(int fp, EnterpriseConfiguration config, SourceLocator locator) {
        fingerprint = fp;
        // The name is taken from the configuration's name pool before the configuration is stored,
        // so config must not be null.
        qName = config.getNamePool().getStructuredQName(fp);
        if (locator != null) {
            setLocator(locator);
        }
        // Fingerprints below 1024 name built-in types, which are resolved at construction. Other
        // names wait for tryToResolve.
        if (fp < 1024) {
            setTarget(BuiltInType.getSchemaType(fp));
        }
        setConfiguration(config);
    }

    /**
     * Determine whether the target object has been resolved yet
     * @return true if the target object has been successfully resolved.
     */

    public boolean isResolved() {
        return target != null;
    }

    /**
     * Set the target of the reference (only done once the target has been resolved)
     *
     * @param target the target object of the reference
     */
    public void setTarget(SchemaType target) {
        this.target = target;
    }

    /**
     * Get the fingerprint of the target type name
     *
     * @return the fingerprint, in the name pool managed by the SchemaCompiler
     */

    public int getTargetFingerprint() {
        return fingerprint;

    }

    /**
     * Get the name of the type if known
     *
     * @return the qName
     */

    public StructuredQName getTargetComponentName() {
        return qName;
    }

    /**
     * Was this reference created as a forwards reference, and can this not be resolved?
     *
     * @return true if this stands for a forwards reference that cannot be resolved
     */

    public boolean isDangling() {
        return dangling;
    }

    /**
     * Fetch the symbol space of the target
     *
     * @return the symbol space for types
     */

    public int getSymbolSpace() {
        // Types always use code 803, alongside 801 and 802 for element and attribute references.
        return 803;
    }

    /**
     * Determine whether this references an anonymous type. Note this method is sometimes
     * called before fixup of the reference (which is why we check the namespace of
     * the type name, not in the resolved object).
     */

    public boolean isAnonymousType() {
        int fp = getTargetFingerprint();
        // Built-in fingerprints are excluded first, so only user names in the anonymous-type
        // namespace qualify.
        return fp > 1023 && getTargetComponentName().hasURI("http://ns.welromex.com/anonymous-type");

    }



    /**
     * Get the target component of the reference
     * @return the schema component that the reference resolves to
     */

    public SchemaComponent getTarget() throws MissingComponentException {
        if (target == null) {
            throw new MissingComponentExceptionImpl(this);
        }
        // A SimpleTypeDefinition is swapped for its UserSimpleType once that exists, and the swap
        // is cached in target. Until then, the definition itself is returned.
        if (target instanceof SimpleTypeDefinition) {
            UserSimpleType ust = ((SimpleTypeDefinition)target).getSimpleType();
            if (ust != null) {
                target = ust;
            }
        }
        return target;
    }

    /**
     * Attempt to resolve the type name reference; marks the reference as dangling
     * if it cannot be resolved
     *
     * @param compiler the SchemaCompiler
     */

    public void tryToResolve(SchemaCompiler compiler) {
        // Lookup order is the prepared schema, then the super schema of this reference's own
        // configuration; the reference is marked dangling only if both miss. Once dangling, it is
        // never retried.
        if (!isDangling()) {
            if (target == null) {
                target = compiler.getPreparedSchema().getType(qName);
            }
            if (target == null) {
                target = getConfiguration().getSuperSchema().getType(qName);
            }
            if (target == null) {
                dangling = true;
            }
        }
    }


}
