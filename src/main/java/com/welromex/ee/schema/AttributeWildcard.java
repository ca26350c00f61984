package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.Function;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * An element in the schema representing a wildcard which matches on attributes
 */
public class AttributeWildcard extends SchemaStructure implements UserSchemaComponent {

    private Wildcard wildcard;

    /**
     * Create an anyAttribute wildcard
     *
     * @param config The configuration
     */
    public AttributeWildcard(EnterpriseConfiguration config) {
        // The new wildcard gets the same configuration as this structure.
        wildcard = new Wildcard();
        wildcard.setConfiguration(config);
        setConfiguration(config);
    }

    /**
     * Build an anyAttribute wildcard corresponding to a given attribute wildcard
     * @param wc the underlying attribute wildcard
     */

    public AttributeWildcard(/*@NotNull*/ Wildcard wc) {
        wildcard = wc;
        // The configuration is taken from the wildcard, so both share it.
        setConfiguration(wc.getConfiguration());
    }

    /**
     * Set the underlying wildcard
     * @param wildcard the underlying wildcard
     */

    public void setWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
    }

    /**
     * Get the {@link Wildcard}
     *
     * @return the wildcard
     */

    public Wildcard getWildcard() {
        return wildcard;
    }

    /**
     * The attributeWildcard is valid if the underlying wildcard is valid, and if in addition it is expressible. The
     * check for expressibility is made here because it does not apply to the XSLT model.
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (!wildcard.validate(compiler)) {
            return false;
        }
        // This check runs only after the underlying wildcard has validated successfully.
        if (wildcard.isInexpressible()) {
            compiler.error("The intersection or union of this wildcard with other wildcards is inexpressible", this);
            return false;
        }
        return true;
    }

    /**
     * Every call returns 0, whatever validate found.
     */
    public int getValidationStatus() {
        return 0;
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // Only a reference to the wildcard is written here, not the wildcard's own content.
        String id = serializer.getId(wildcard, false);
        serializer.startElement("attributeWildcard");
        serializer.emitAttribute("ref", id);
        serializer.endElement();
    }

    /**
     * Get a function item representing this component
     *
     * @return a function item representing the component; a function that takes one string parameter.
     *
     */
    public Function getComponentAsFunction() {
        // Delegates to the wildcard, so every key, including "class", is answered by the wildcard.
        return wildcard.getComponentAsFunction();
    }


}
