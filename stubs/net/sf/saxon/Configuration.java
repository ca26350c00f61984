/* Stand-in for the host engine's Configuration, with only the members this project calls.
 * No licence is ever granted here. */
package net.sf.saxon;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.serialize.SerializerFactory;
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

    /** The collation with the given URI, or null if it is not known: only the codepoint collation is. */
    public StringCollator getCollation(String collationURI) {
        return CodepointCollator.URI.equals(collationURI) ? CodepointCollator.getInstance() : null;
    }

    public SerializerFactory getSerializerFactory() {
        return new SerializerFactory(new PipelineConfiguration(this));
    }

    /** Licensed features are not available under this stand-in. */
    public boolean isLicensedFeature(int feature) {
        return false;
    }
}
