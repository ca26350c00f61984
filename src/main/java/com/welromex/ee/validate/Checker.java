package com.welromex.ee.validate;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * A Checker is a Receiver that ignores all events by default.
 *
 * <p>This class provides empty implementations of all event methods. Subclasses override these methods
 * where they want to intercept and process the events.</p>
 */


public abstract class Checker implements Receiver {

    /**
     * Null until setPipelineConfiguration is called.
     */
    private PipelineConfiguration pipe;

    /**
     * Only stored and returned; no event method reads it.
     */
    private String systemId;


    /**
     * Start of a document node.
     */

    public void startDocument(int properties) throws XPathException {
    }

    /**
     * Notify the end of the document
     */

    public void endDocument() throws XPathException {
    }

    /**
     * Notify the start of an element
     *
     * @param nameCode   the name of the element
     * @param typeCode   the type annotation of the element
     * @param location   an object providing information about the module, line, and column where the node originated
     * @param properties bit-significant properties of the element node
     */

    public void startElement(NodeName nameCode, SchemaType typeCode, Location location,
                             int properties)
            throws XPathException {
    }

    /**
     * Notify an attribute of an element.
     *
     * @param nameCode   the name of the attribute.
     * @param typeCode   the type annotation of the attribute
     * @param value      the string value of the attribute
     * @param locationId the locationId of the source of this node
     * @param properties bit fields holding the properties of the attribute
     */

    public void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value, Location locationId, int properties)
            throws XPathException {
    }


    /**
     * Notify an unparsed entity
     */

    public void setUnparsedEntity(String name, String systemID, String publicID)
            throws XPathException {
    }

    /**
     * Ask whether this Receiver (or the downstream pipeline) makes any use of the type annotations
     * supplied on element and attribute events
     *
     * @return true if the Receiver makes any use of this information. If false, the caller
     *         may supply untyped nodes instead of supplying the type annotation
     */

    public boolean usesTypeAnnotations() {
        // Returning false lets callers send untyped nodes. A subclass that reads annotations must
        // override this.
        return false;
    }

    /**
     * Notify the start of the content, that is, the completion of all attributes and namespaces
     *
     * @throws net.sf.saxon.trans.XPathException if an error occurs
     */

    public void startContent() throws XPathException {
    }

    /**
     * Notify the end of an element.
     */

    public void endElement() throws XPathException {
    }

    /**
     * Character data.
     *
     * @param chars    The characters
     * @param locationId location of the event in the source tree
     * @param properties   Flags indicating properties of the character data
     */

    public void characters(CharSequence chars, Location locationId, int properties)
            throws XPathException {
    }


    /**
     * Processing Instruction.
     *
     * @param name the PI target name
     * @param data   the PI content
     */

    public void processingInstruction(String name, CharSequence data, Location locationId, int properties)
            throws XPathException {
    }

    /**
     * Output a comment.
     */

    public void comment(CharSequence content, Location locationId, int properties) throws XPathException {
    }

    /**
     * Notify a namespace.
     *
     * @param namespaceBindings the namespace bindings
     * @throws XPathException if an error occurs
     */

    public void namespace(NamespaceBindingSet namespaceBindings, int properties) throws XPathException {
    }

    /**
     * End of event stream
     */

    public void close() throws XPathException {
    }

    /**
     * Get the PipelineConfiguration
     */

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Output an open event. Called once only, at the start
     */

    public void open() throws XPathException {
    }

    /**
     * Set the pipeline configuration
     *
     * @param config the pipeline configuration
     */

    public void setPipelineConfiguration(PipelineConfiguration config) {
        pipe = config;
    }

    /**
     * Get the Configuration.
     *
     * @return the Saxon configuration
     */

    public Configuration getConfiguration() {
        // Throws NullPointerException if setPipelineConfiguration has not been called.
        return pipe.getConfiguration();
    }

    /**
     * Get the System ID for the destination.
     *
     * @return the system ID if known, or null otherwise.
     */

    public String getSystemId() {
        return systemId;
    }

    /**
     * Set the System ID
     *
     * @param systemId the URI. Usually absolute, could be the empty string if no meaningful
     *                 URI is available
     */

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }
}
