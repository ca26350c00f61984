/*
 * Defines a constraining facet. Subclasses give the name, the value and a test for one atomic
 * value. The rules-taking test and the list test both call down to that single-value test unless a
 * subclass overrides them.
 */
package com.welromex.ee.schema;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.value.AtomicValue;

/**
 * A constraining facet of a user-defined simple type.
 */
public abstract class Facet {

    private boolean fixed;

    public abstract String getName();

    public abstract String getValue();

    /**
     * Ask whether the facet is fixed, so that types derived by restriction may not change it
     */
    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public abstract boolean testAtomicValue(AtomicValue value);

    /**
     * Test an atomic value, with the rules (a validation context, when validating) that some facets need
     */
    public boolean testAtomicValue(AtomicValue value, ConversionRules rules) {
        // By default the rules are ignored. Facets that need them override this method.
        return testAtomicValue(value);
    }

    /**
     * Test a list value: by default each item must satisfy the facet
     */
    public boolean testListValue(AtomicSequence value) {
        // An empty list passes, since there is no item to fail.
        for (AtomicValue item : value) {
            if (!testAtomicValue(item)) {
                return false;
            }
        }
        return true;
    }
}
