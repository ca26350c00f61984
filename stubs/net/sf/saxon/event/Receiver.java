/* Stand-in for the host engine's Receiver, with only the members this project calls.
 * The event methods default to ignoring the event. */
package net.sf.saxon.event;

import javax.xml.transform.Result;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public interface Receiver extends Result {

    void setPipelineConfiguration(PipelineConfiguration pipe);

    PipelineConfiguration getPipelineConfiguration();

    /**
     * Saxon's Receiver declares these event methods without bodies, so every receiver there must
     * handle each event; here an event that an implementation does not override is silently
     * dropped.
     */
    default void open() throws XPathException {
    }

    default void startDocument(int properties) throws XPathException {
    }

    default void endDocument() throws XPathException {
    }

    default void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
    }

    default void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
    }

    default void namespace(NamespaceBindingSet namespaceBindings, int properties) throws XPathException {
    }

    default void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties)
            throws XPathException {
    }

    default void startContent() throws XPathException {
    }

    default void endElement() throws XPathException {
    }

    default void characters(CharSequence chars, Location location, int properties) throws XPathException {
    }

    default void processingInstruction(String name, CharSequence data, Location location, int properties)
            throws XPathException {
    }

    default void comment(CharSequence content, Location location, int properties) throws XPathException {
    }

    default void close() throws XPathException {
    }

    /** Sends a whole item; the stand-in's receivers take events only. */
    default void append(Item item, Location location, int copyNamespaces) throws XPathException {
        throw new UnsupportedOperationException("append");
    }

    default boolean usesTypeAnnotations() {
        return false;
    }
}
