package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;

import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StreamWriterToReceiver;
import net.sf.saxon.lib.ValidationStatisticsRecipient;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;

/**
 * A StatisticsReporter receives information about the use made of schema components during schema-aware operations,
 * for example a document validation.
 * <p/>
 * This StatisticsReporter simply writes the information as a simple XML document to a given Receiver;
 * users may choose their own implementation.
 * <p/>
 */
public class StatisticsReporter implements ValidationStatisticsRecipient {

    /**
     * Stays null until a receiver is supplied, and notifyValidationStatistics refuses to run
     * without it.
     */
    private XMLStreamWriter writer;

    /**
     * Create a StatisticsReporter
     */

    public StatisticsReporter() {
    }

    /**
     * Create a StatisticsReporter
     * @param receiver the destination to which the report is sent
     */

    public StatisticsReporter(Receiver receiver) {
        setReceiver(receiver);
    }

    /**
     * Set the destination to which the report is sent
     * @param receiver the destination to which the report is sent
     */

    public void setReceiver(Receiver receiver) {
        writer = new StreamWriterToReceiver(receiver);
    }

    /**
     * Report validation statistics.
     *
     * @param statistics a map; the keys are the schema components used (types or element
     *                   declarations); the values are hit counts.
     * @throws XPathException if reporting fails for any reason
     */
    public void notifyValidationStatistics(Map<SchemaComponent, Integer> statistics) throws XPathException {
        // The no-argument constructor leaves the writer unset, so setReceiver must be called
        // before any statistics are reported.
        if (writer == null) {
            throw new IllegalStateException("No writer has been set");
        }
        try {
            writer.writeStartDocument();
            // One schemaCoverage root holds one empty component element per map entry. For
            // example, a complex type used 3 times gives kind="complexType" and count="3".
            writer.writeStartElement("schemaCoverage");
            for (Map.Entry<SchemaComponent, Integer> entry : statistics.entrySet()) {
                SchemaComponent component = entry.getKey();
                // Unboxing means a null count in the map throws NullPointerException.
                int count = entry.getValue();
                String kind = null; // complexType/simpleType/element
                String namespace = null;
                String localname = null;
                if (component instanceof SchemaType) {
                    kind = ((SchemaType)component).isComplexType() ? "complexType" : "simpleType";
                    namespace = ((SchemaType)component).getTargetNamespace();
                    localname = ((SchemaType)component).getName();
                } else if (component instanceof ElementDecl) {
                    kind = "element";
                    namespace = ((ElementDecl)component).getTargetNamespace();
                    localname = ((ElementDecl)component).getName();
                }
                writer.writeEmptyElement("component");
                writer.writeAttribute("kind", kind);
                writer.writeAttribute("namespace", namespace);
                writer.writeAttribute("name", localname);
                writer.writeAttribute("count", count + "");
            }
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.close();
        } catch (XMLStreamException e) {
            // Only stream-writing failures are wrapped here. The IllegalStateException raised for
            // a missing writer passes through unchanged.
            throw new XPathException("Failure to write to statistics report file", e);
        }
    }

}
