/*
 * Holds only the constraint's name, which is null until setName is called.
 */
package com.welromex.ee.schema;

/**
 * An identity constraint: xs:unique, xs:key or xs:keyref. Its selector and fields are XPath
 * expressions, which the host engine compiles and evaluates.
 */
public class IdentityConstraint extends SchemaStructure {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
