package com.welromex.config;

import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;

/**
 * The configuration of the enterprise edition, on which the schema-aware parts rely.
 */
public class EnterpriseConfiguration extends ProfessionalConfiguration {

    private final PreparedSchema superSchema = new PreparedSchema();

    /**
     * Get the schema holding the components of every schema loaded into this configuration. Global
     * declarations and named types are looked up here.
     */
    public PreparedSchema getSuperSchema() {
        return superSchema;
    }

    @Override
    public String getEditionCode() {
        return "EE";
    }

    @Override
    public SchemaComponent getElementDeclaration(int fingerprint) {
        return superSchema.getElementDecl(getNamePool().getStructuredQName(fingerprint));
    }

    @Override
    public SchemaComponent getAttributeDeclaration(StructuredQName name) {
        return superSchema.getAttributeDecl(name);
    }

    @Override
    public SchemaType getSchemaType(StructuredQName name) {
        SchemaType type = super.getSchemaType(name);
        return type != null ? type : superSchema.getType(name);
    }

    /**
     * The static information about a context item carries its streaming posture.
     */
    @Override
    public ContextItemStaticInfo makeContextItemStaticInfo(ItemType itemType, boolean maybeUndefined) {
        return new ContextItemStaticInfoEE(itemType, maybeUndefined);
    }
}
