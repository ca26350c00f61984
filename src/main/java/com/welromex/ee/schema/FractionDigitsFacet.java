/*
 * Reports its name as fractionDigits. setValue parses the text through TotalDigitsFacet's parser
 * and can throw SchemaException.
 */
package com.welromex.ee.schema;

import net.sf.saxon.type.SchemaException;

/**
 * The fractionDigits facet: the most digits a decimal value may have after the point.
 */
public class FractionDigitsFacet extends DigitsFacet {

    public String getName() {
        return "fractionDigits";
    }

    public void setValue(String value) throws SchemaException {
        setNumericValue(TotalDigitsFacet.parse(value, 0));
    }
}
