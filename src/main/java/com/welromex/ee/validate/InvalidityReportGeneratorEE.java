/*
 * Writes an XML validation report through an XMLStreamWriter that feeds a Saxon Receiver, taken
 * either from a Destination or passed in directly, with a NamespaceReducer between the two.
 * startReporting writes the document start and the validation-report root once. Each
 * reportInvalidity call adds an error element, and for a ValidationFailure it also adds one
 * contributing-node element per offending node. endReporting adds meta-data, then closes the root,
 * the document, the writer and any destination. A writer exists only after the Destination or
 * Receiver constructor, setReceiver or setDestination has run, so one of them must come before
 * startReporting.
 */
package com.welromex.ee.validate;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.sf.saxon.Configuration;
import net.sf.saxon.Version;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StreamWriterToReceiver;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.lib.InvalidityReportGenerator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.DateTimeValue;

/**
 * This class generates an XML validation report to a specified destination. The implementation
 * depends on the use of an XMLStreamWriter
 */

public class InvalidityReportGeneratorEE extends InvalidityReportGenerator {

    /**
     * Kept so endReporting can close it; it stays null when the report goes to a receiver.
     */
    private Destination destination = null;
    private int warningCount = 0;
    /**
     * Incremented once per reportInvalidity call and written to the results element by
     * createMetaData.
     */
    private int errorCount = 0;
    private String xsdVersion = "1.0";
    /**
     * The report's own system id; an error or node whose system id equals it gets no system-id
     * attribute of its own.
     */
    private String systemId = null;
    private String schemaName = null;
    /**
     * Set only when the receiver is a Builder, so that endReporting can return the root of the
     * tree it built.
     */
    private Builder builder;

    private XMLStreamWriter writer;
    /**
     * Set by endReporting once everything has closed; after that, reporting calls return without
     * writing anything.
     */
    private boolean closed = false;

    /**
     * Create an InvalidityReportGeneratorEE using a specified Configuration.
     */

    public InvalidityReportGeneratorEE(Configuration config) {
        super(config);
    }

    /**
     * Create an InvalidityReportGeneratorEE using a specified Configuration and Destination.
     */

    public InvalidityReportGeneratorEE(Configuration config, Destination destination) throws SaxonApiException {
        super(config);
        this.destination = destination;
        Receiver r = destination.getReceiver(config);
        r = new NamespaceReducer(r);
        // The same receiver chain, a stream-writer adapter over a NamespaceReducer, is built by
        // the other constructor, by setReceiver and by setDestination.
        writer = new StreamWriterToReceiver(r);
    }

    public InvalidityReportGeneratorEE(Configuration config, Receiver receiver) throws XPathException {
        super(config);
        // Any other receiver leaves builder null, and endReporting then falls back to the
        // superclass result.
        if (receiver instanceof Builder) {
            builder = (Builder) receiver;
        }
        Receiver r = new NamespaceReducer(receiver);
        writer = new StreamWriterToReceiver(r);
    }

    /**
     * A builder or destination set earlier is not cleared here, so endReporting still uses it.
     */
    public void setReceiver(Receiver receiver) {
        if (receiver instanceof Builder) {
            builder = (Builder) receiver;
        }
        Receiver r = new NamespaceReducer(receiver);
        writer = new StreamWriterToReceiver(r);
    }

    /**
     * Set the destination for the validation report
     *
     * @param destination the destination to which the report will be written
     */

    public void setDestination(Destination destination) throws SaxonApiException {
        this.destination = destination;
        Receiver r = destination.getReceiver(getConfiguration());
        r = new NamespaceReducer(r);
        writer = new StreamWriterToReceiver(r);
    }

    public void setSystemId(String id) {
        systemId = id;
    }

    /**
     * Supply the name of the schema document(s) used for validation
     *
     * @param name the name of the schema document(s)
     */

    public void setSchemaName(String name) {
        schemaName = name;
    }

    /**
     * Get the number of errors reported
     *
     * @return the number of reported invalidities at error level
     */

    public int getErrorCount() {
        return errorCount;
    }

    public int getWarningCount() {
        return warningCount;
    }

    /**
     * Supply the XSD version in use
     *
     * @param version the XSD version; defaults to "1.0" if never supplied
     */

    public void setXsdVersion(String version) {
        xsdVersion = version;
    }

    public XMLStreamWriter getWriter() {
        return writer;
    }

    public void reportInvalidity(Invalidity failure) throws XPathException {
        if (closed) {
            return;
        }
        // Each invalidity counts as an error; nothing here distinguishes it by level.
        errorCount++;
        try {
            writer.writeStartElement("http://saxon.sf.net/ns/validation", "error");
            // -1 marks an unknown line, while the column check skips any negative value.
            if (failure.getLineNumber() != -1) {
                writer.writeAttribute("line", String.valueOf(failure.getLineNumber()));
            }
            if (failure.getColumnNumber() > -1) {
                writer.writeAttribute("column", String.valueOf(failure.getColumnNumber()));
            }
            if (failure.getPath() != null) {
                writer.writeAttribute("path", failure.getPath().toString());
            }
            // Example: with report system id "a.xml", a failure from "b.xsd" gets
            // system-id="b.xsd", and one from "a.xml" gets none.
            if (failure.getSystemId() != null && !failure.getSystemId().equals(systemId)) {
                writer.writeAttribute("system-id", failure.getSystemId());
            }
            if (failure.getSchemaPart() != -1) {
                writer.writeAttribute("xsd-part", String.valueOf(failure.getSchemaPart()));
            }
            if (failure.getConstraintName() != null) {
                // The constraint attribute appears only when a constraint name exists, but its
                // value is the constraint reference.
                writer.writeAttribute("constraint", failure.getConstraintReference());
            }
            if (failure.getContextPath() != null) {
                writer.writeAttribute("context-path", failure.getContextPath().toString());
            }

            writer.writeCharacters(failure.getMessage());
            // The error element closes here, so the contributing-node elements that follow are its
            // siblings, not its children.
            writer.writeEndElement();
            if (failure instanceof ValidationFailure) {
                List<NodeInfo> offenders = ((ValidationFailure) failure).getOffendingNodes();
                for (NodeInfo node : offenders) {
                    writer.writeStartElement("http://saxon.sf.net/ns/validation", "contributing-node");
                    writer.writeAttribute("type", Type.displayTypeName(node));
                    // Content is copied only for text nodes: a 199-character text is included and
                    // a 200-character text is left out.
                    if (node.getNodeKind() == Type.TEXT && node.getStringValue().length() < 200) {
                        writer.writeAttribute("content", node.getStringValue());
                    }
                    if (node.getLineNumber() != -1) {
                        writer.writeAttribute("line", String.valueOf(node.getLineNumber()));
                    }
                    if (node.getColumnNumber() > -1) {
                        writer.writeAttribute("column", String.valueOf(node.getColumnNumber()));
                    }
                    writer.writeAttribute("path", Navigator.getPath(node));
                    if (node.getSystemId() != null && !node.getSystemId().equals(systemId)) {
                        writer.writeAttribute("system-id", node.getSystemId());
                    }
                    writer.writeEndElement();
                }
            }
        } catch (XMLStreamException e) {
            // Stream-writer failures reach the caller as XPathException.
            throw new XPathException(e);
        }
    }

    /**
     * Get the destination
     *
     * @return the destination
     */

    public Destination getDestination() {
        return destination;
    }

    /**
     * Ensures the document start and root element are written only once, even if startReporting is
     * called repeatedly.
     */
    boolean started = false;


    /**
     * Starts the error report.
     */

    public void startReporting(String systemId) throws XPathException {
        if (closed) {
            return;
        }
        // The system id is replaced on every call, but the root's system-id attribute reflects
        // only the first call.
        this.systemId = systemId;
        if (systemId != null) {
            try {
                // If the string parses as a URI, its URI form is kept; on a parse error the raw
                // string stays in place.
                this.systemId = new URI(systemId).toString();
            } catch (URISyntaxException e) {
                // no action
            }
        }
        if (!started) {
            try {
                started = true;
                writer.writeStartDocument();
                // Binding the validation namespace as default lets report elements be written
                // without a prefix.
                writer.setDefaultNamespace("http://saxon.sf.net/ns/validation");
                writer.writeStartElement("http://saxon.sf.net/ns/validation", "validation-report");
                if (this.systemId != null) {
                    writer.writeAttribute("system-id", this.systemId);
                }
            } catch (XMLStreamException e) {
                throw new XPathException(e);
            }
        }
    }

    public Sequence endReporting() throws XPathException {
        if (closed) {
            // A second call after closing returns null and writes nothing.
            return null;
        }
        createMetaData();
        try {
            if (!started) {
                throw new IllegalStateException("Reporting not started");
            }
            // Closes the validation-report root that startReporting opened.
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.close();
            if (destination != null) {
                destination.close();
            }
            // Set only after every close succeeds, so a failure here leaves the generator open.
            closed = true;
        } catch (XMLStreamException e) {
            throw new XPathException(e);
        } catch (SaxonApiException e) {
            throw new XPathException(e);
        }
        if (builder != null) {
            return builder.getCurrentRoot();
        } else {
            return super.endReporting();
        }

    }

    /**
     * Create meta-data about the validation report
     *
     * @throws XPathException if it cannot be done
     */

    public void createMetaData() throws XPathException {
        try {
            // Writes the validator, results, schema and run elements inside meta-data; the results
            // counts are the totals at this point.
            writer.writeStartElement("http://saxon.sf.net/ns/validation", "meta-data");
            writer.writeStartElement("http://saxon.sf.net/ns/validation", "validator");
            writer.writeAttribute("name", Version.getProductName() + "-" + getConfiguration().getEditionCode());
            writer.writeAttribute("version", Version.getProductVersion());
            writer.writeEndElement();
            writer.writeStartElement("http://saxon.sf.net/ns/validation", "results");
            writer.writeAttribute("errors", "" + errorCount);
            writer.writeAttribute("warnings", "" + warningCount);
            writer.writeEndElement();
            writer.writeStartElement("http://saxon.sf.net/ns/validation", "schema");
            if (schemaName != null) {
                writer.writeAttribute("file", schemaName);
            }
            writer.writeAttribute("xsd-version", xsdVersion);
            writer.writeEndElement();
            writer.writeStartElement("http://saxon.sf.net/ns/validation", "run");
            // The timestamp is taken when the report ends.
            writer.writeAttribute("at", DateTimeValue.getCurrentDateTime(null).getStringValue());
            writer.writeEndElement();
            writer.writeEndElement();
        } catch (XMLStreamException ex) {
            throw new XPathException(ex);
        }
    }


}
