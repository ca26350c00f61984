/*
 * Defines the totalDigits facet, whose value is parsed as an integer of at least 1 and stored as
 * the facet's numeric value.
 */
package com.welromex.ee.schema;

import net.sf.saxon.type.SchemaException;

/**
 * The totalDigits facet: the most digits a decimal value may have.
 */
public class TotalDigitsFacet extends DigitsFacet {

    public String getName() {
        return "totalDigits";
    }

    public void setValue(String value) throws SchemaException {
        setNumericValue(parse(value, 1));
    }

    /**
     * Read the value of a digits facet, which must be an integer no less than a minimum
     */
    static int parse(String value, int minimum) throws SchemaException {
        try {
            // Surrounding whitespace is ignored, so " 5 " gives 5. "0" is below the minimum of 1
            // and "abc" fails to parse, so both reach the exception below.
            int n = Integer.parseInt(value.trim());
            if (n >= minimum) {
                return n;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new SchemaException("The value of a digits facet must be an integer of at least " + minimum + ", not " + value);
    }
}
