package com.welromex.config;

import com.welromex.ee.trans.ContextItemStaticInfoEE;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.type.ItemType;

/**
 * The configuration of the enterprise edition, on which the schema-aware parts rely.
 */
public class EnterpriseConfiguration extends ProfessionalConfiguration {

    /**
     * The static information about a context item carries its streaming posture.
     */
    @Override
    public ContextItemStaticInfo makeContextItemStaticInfo(ItemType itemType, boolean maybeUndefined) {
        return new ContextItemStaticInfoEE(itemType, maybeUndefined);
    }
}
