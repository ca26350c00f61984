/* Stand-in for the host engine's SerializerFactory: makes a Receiver that serializes the events it
 * receives with the given output properties. It hands the work to the JDK's serializer. */
package net.sf.saxon.serialize;

import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.dom.DOMWriter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

public class SerializerFactory {

    private final PipelineConfiguration pipe;

    public SerializerFactory(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /** A Receiver that writes the document it receives to the result when it is closed. */
    public Receiver getReceiver(Result result, Properties props) throws XPathException {
        Transformer serializer;
        try {
            serializer = TransformerFactory.newInstance().newTransformer();
            for (String name : props.stringPropertyNames()) {
                serializer.setOutputProperty(name, props.getProperty(name));
            }
        } catch (TransformerException | IllegalArgumentException e) {
            throw new XPathException("Invalid serialization parameter: " + e.getMessage(), "SEPM0016");
        }
        DOMWriter writer = new DOMWriter() {
            public NodeInfo getCurrentRoot() {
                return null;
            }

            public void close() throws XPathException {
                try {
                    serializer.transform(new DOMSource(getDOMDocumentNode()), result);
                } catch (TransformerException e) {
                    throw new XPathException(e);
                }
            }
        };
        writer.setPipelineConfiguration(pipe);
        return writer;
    }
}
