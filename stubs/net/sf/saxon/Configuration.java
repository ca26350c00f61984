/* Stand-in for the host engine's Configuration, with only the members this project calls.
 * No licence is ever granted here. */
package net.sf.saxon;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.tree.util.DocumentNumberAllocator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

public class Configuration {

    private final NamePool namePool = new NamePool();
    private final DocumentNumberAllocator documentNumberAllocator = new DocumentNumberAllocator();
    private final ConversionRules conversionRules = new ConversionRules();
    private final TypeHierarchy typeHierarchy = new TypeHierarchy();

    public NamePool getNamePool() {
        return namePool;
    }

    public DocumentNumberAllocator getDocumentNumberAllocator() {
        return documentNumberAllocator;
    }

    public ConversionRules getConversionRules() {
        return conversionRules;
    }

    public ContextItemStaticInfo makeContextItemStaticInfo(ItemType itemType, boolean maybeUndefined) {
        return new ContextItemStaticInfo(itemType, maybeUndefined);
    }

    public TypeHierarchy getTypeHierarchy() {
        return typeHierarchy;
    }

    /** Licensed features are not available under this stand-in. */
    public boolean isLicensedFeature(int feature) {
        return false;
    }
}
