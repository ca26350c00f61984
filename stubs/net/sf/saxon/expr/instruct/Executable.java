/* Stand-in for the host engine's Executable, with only the members this project calls. */
package net.sf.saxon.expr.instruct;

public class Executable {

    private boolean schemaAware;

    public void setSchemaAware(boolean schemaAware) {
        this.schemaAware = schemaAware;
    }
}
