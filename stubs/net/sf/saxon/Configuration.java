/* Stand-in for the host engine's Configuration, with only the members this project calls.
 * No licence is ever granted here. */
package net.sf.saxon;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.DocumentNumberAllocator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.z.IntPredicate;

public class Configuration {

    private final NamePool namePool = new NamePool();
    private final DocumentNumberAllocator documentNumberAllocator = new DocumentNumberAllocator();
    private final ConversionRules conversionRules = new ConversionRules();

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

    /** Tests whether a codepoint is a character allowed in XML 1.0. */
    public IntPredicate getValidCharacterChecker() {
        return c -> c == 0x9 || c == 0xA || c == 0xD || c >= 0x20 && c <= 0xD7FF || c >= 0xE000 && c <= 0xFFFD
                || c >= 0x10000 && c <= 0x10FFFF;
    }

    /** The collation with the URI, or null; the stand-in has only the codepoint collation. */
    public StringCollator getCollation(String uri) {
        return CodepointCollator.URI.equals(uri) ? CodepointCollator.getInstance() : null;
    }

    /** Stripping type annotations needs no validator; schema validation is not part of the stand-in. */
    public SequenceReceiver getElementValidator(SequenceReceiver receiver, ParseOptions options, Location location)
            throws XPathException {
        if (options.getSchemaValidationMode() != ParseOptions.STRIP) {
            throw new XPathException("Schema validation is not part of the host stand-in");
        }
        return receiver;
    }

    public Receiver getDocumentValidator(Receiver receiver, String systemId, ParseOptions options, Location location)
            throws XPathException {
        if (options.getSchemaValidationMode() != ParseOptions.STRIP) {
            throw new XPathException("Schema validation is not part of the host stand-in");
        }
        return receiver;
    }

    public SerializerFactory getSerializerFactory() {
        return new SerializerFactory();
    }

    /** Licensed features are not available under this stand-in. */
    public boolean isLicensedFeature(int feature) {
        return false;
    }
}
