/*
 * Writes an XML description of schema components to a Receiver as a stream of events. Callers must
 * follow the order startElement, then its attributes and namespaces, then children, then
 * endElement. The startTagOpen flag is what lets content() call startContent exactly once, before
 * the first child or the end tag. Every component gets one id, whether it is first met as a
 * definition or as a reference, and the same id is used after that.
 */
package com.welromex.ee.schema;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.AtomicValue;

/**
 * Writes schema components as XML in the schema component model (SCM), as events to a Receiver.
 * Components refer to each other by ids, which are given out in order of first mention.
 */
public class SchemaModelSerializer {

    private final Receiver out;
    /**
     * Keyed by object identity, so two distinct component objects always get separate ids, even if
     * they are equal.
     */
    private final Map<SchemaComponent, String> ids = new IdentityHashMap<>();
    /** An element has been started and its attributes may still follow. */
    private boolean startTagOpen;

    public SchemaModelSerializer(Receiver out) {
        this.out = out;
    }

    /**
     * Called before anything that ends the attribute list, such as a child element or an end tag.
     * Without it, attributes would no longer be accepted, or startContent would be missed.
     */
    private void content() throws XPathException {
        if (startTagOpen) {
            startTagOpen = false;
            out.startContent();
        }
    }

    public void startElement(String name) throws XPathException {
        content();
        // Elements are in no namespace and untyped, so the output carries no schema types of its
        // own.
        out.startElement(new FingerprintedQName("", "", name), Untyped.getInstance(), ExplicitLocation.UNKNOWN_LOCATION, 0);
        startTagOpen = true;
    }

    /**
     * Write an attribute of the element just started; nothing is written for a null value
     */
    public void emitAttribute(String name, String value) throws XPathException {
        if (value != null) {
            // "xml:lang" becomes lang in the XML namespace with prefix xml. Any other name is
            // taken as having no namespace.
            FingerprintedQName qName = name.startsWith("xml:") ? new FingerprintedQName("xml", NamespaceConstant.XML,
                    name.substring(4)) : new FingerprintedQName("", "", name);
            out.attribute(qName, BuiltInAtomicType.UNTYPED_ATOMIC, value, ExplicitLocation.UNKNOWN_LOCATION, 0);
        }
    }

    public void endElement() throws XPathException {
        content();
        out.endElement();
    }

    /**
     * Get the id of a component, given out on its first mention
     *
     * @param declaration true if the id is wanted for the component's own definition rather than a
     *                    reference to it; both get the same id
     */
    public String getId(SchemaComponent component, boolean declaration) {
        // The id is built from the map's size before the new entry is added, so the first
        // component gets C0, the second C1, and later mentions reuse the same id.
        return ids.computeIfAbsent(component, c -> "C" + ids.size());
    }

    /**
     * Get the reference to a type: the name of a built-in type, or the id of another
     */
    public String getTypeLink(SchemaType type) {
        int fp = type.getFingerprint();
        // Fingerprints from 0 to 1023 are written as "xs:" plus the type name. Any other
        // fingerprint, including a negative one, gets a component id.
        return fp >= 0 && fp < 1024 ? "xs:" + type.getName() : getId(type, false);
    }

    /**
     * Declare on the element just started the namespaces that a resolver binds, except xml
     */
    public void emitNamespaceContext(NamespaceResolver resolver) throws XPathException {
        if (resolver != null) {
            for (Iterator<String> prefixes = resolver.iteratePrefixes(); prefixes.hasNext(); ) {
                String prefix = prefixes.next();
                String uri = resolver.getURIForPrefix(prefix, true);
                // The xml prefix is never declared, and prefixes that resolve to null are skipped.
                if (!prefix.equals("xml") && uri != null) {
                    out.namespace(new NamespaceBinding(prefix, uri), 0);
                }
            }
        }
    }

    /**
     * Write a typed value as one item element per atomic value, with its type and lexical form
     */
    public void emitTypedValue(AtomicSequence value) throws XPathException {
        for (AtomicValue item : value) {
            // An empty sequence writes nothing. Each item gets its own item element carrying its
            // primitive type and its string value.
            startElement("item");
            emitAttribute("type", getTypeLink(item.getPrimitiveType()));
            emitAttribute("value", item.getStringValue());
            endElement();
        }
    }
}
