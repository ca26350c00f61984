/* Stand-in for the host engine's StylesheetPackage: a compiled package, with only the members this project calls. */
package net.sf.saxon.style;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;

public class StylesheetPackage extends PackageData {

    private final AccumulatorRegistry accumulatorRegistry = new AccumulatorRegistry();
    private final Set<String> schemaNamespaces = new HashSet<>();

    /** The stand-in's packages strip whitespace from no element. */
    public NoElementsSpaceStrippingRule getSpaceStrippingRule() {
        return NoElementsSpaceStrippingRule.getInstance();
    }

    public AccumulatorRegistry getAccumulatorRegistry() {
        return accumulatorRegistry;
    }

    /** The namespaces of the schemas the package imports. */
    public Set<String> getSchemaNamespaces() {
        return schemaNamespaces;
    }
}
