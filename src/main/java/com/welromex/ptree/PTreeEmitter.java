package com.welromex.ptree;

import com.welromex.config.ProfessionalConfiguration;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.Statistics;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/* PTreeEmitter builds a tiny tree in memory from the events it receives, and on close
 * writes that tree to the output stream using a PTreeWriter.
 *
 * Most methods are simply forwarded to the builder.
*/

public class PTreeEmitter extends Emitter {

    /**
     * Set to null by close(), so no events may be sent after the emitter has been closed.
     */
    private TinyBuilder builder;

    /**
     * Create an Emitter
     *
     * @param pipe the Pipeline configuration
     */
    public PTreeEmitter(PipelineConfiguration pipe) {
        // The builder must exist before setPipelineConfiguration is called below, because the
        // override passes the configuration on to it.
        builder = new TinyBuilder(pipe);
        // Result-tree statistics are used because the tree built here is a result tree.
        builder.setStatistics(Statistics.RESULT_TREE_STATISTICS);
        setPipelineConfiguration(pipe);
    }

    /**
     * Set the pipeline configuration
     * @param pipe the pipeline configuration
     */
    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        builder.setPipelineConfiguration(pipe);
        super.setPipelineConfiguration(pipe);
    }

    /**
     * Emitter: provide the StreamResult that is to be used to receive the output
     *
     * @param r the StreamResult
     * @throws XPathException if an error obtaining the output stream
     */
    @Override
    public void setStreamResult(StreamResult r) throws XPathException {
        super.setStreamResult(r);
        // Runs after super.setStreamResult so the writer is created from the stream result that
        // has just been stored.
        makeWriter();
    }

    public void attribute(NodeName attName, SimpleType type, CharSequence value, Location locationId, int properties) throws XPathException {
        builder.attribute(attName, type, value, locationId, properties);
    }

    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        builder.characters(chars, locationId, properties);
    }

    /**
     * Write the constructed tree, if any, to the output stream and close the output
     *
     * @throws XPathException if a problem occurs writing or closing the output
     */

    @Override
    public void close() throws XPathException {
        // The root is null if no document or element events reached the builder. Nothing is
        // written in that case, but the output is still closed.
        TinyDocumentImpl doc = (TinyDocumentImpl)builder.getCurrentRoot();
        if (doc != null) {
            // The cast requires a ProfessionalConfiguration. With any other configuration it
            // throws ClassCastException.
            PTreeWriter out = new PTreeWriter((ProfessionalConfiguration)getPipelineConfiguration().getConfiguration());
            try {
                out.writeTree(doc.getTree(), new DataOutputStream(getOutputStream()));
            } catch (IOException e) {
                // IOException is wrapped because close() may only throw XPathException. The
                // output is closed first.
                super.close();
                throw new XPathException(e);
            }
        }
        // Releases the built tree before the output is closed.
        builder = null;
        super.close();
    }

    public void comment(CharSequence comment, Location locationId, int properties) throws XPathException {
        builder.comment(comment, locationId, properties);
    }

    public void endDocument() throws XPathException {
        builder.endDocument();
    }

    public void endElement() throws XPathException {
        builder.endElement();
    }

    /**
     * Notify a namespace. Namespaces are notified <b>after</b> the startElement event, and before
     * any children for the element. The namespaces that are reported are only required
     * to include those that are different from the parent element; however, duplicates may be reported.
     * A namespace must not conflict with any namespaces already used for element or attribute names.
     *
     * @param namespaceBindings an object describing all the namespace bindings needing to be reported
     * @param properties        any special properties to be passed on this call
     */
    public void namespace(NamespaceBindingSet namespaceBindings, int properties) throws XPathException {
        builder.namespace(namespaceBindings, properties);
    }

    @Override
    public void open() throws XPathException {
        builder.open();
    }

    public void processingInstruction(String name, CharSequence remainder, Location locationId, int properties) throws XPathException {
        builder.processingInstruction(name, remainder, locationId, properties);
    }

    public void startContent() throws XPathException {
        builder.startContent();
    }

    public void startDocument(int properties) throws XPathException {
        // The builder is opened here so it is ready before the document starts, whether or not
        // open() was called first.
        open();
        builder.startDocument(properties);
    }

    public void startElement(NodeName elemName, SchemaType type, Location location, int properties) throws XPathException {
        builder.startElement(elemName, type, location, properties);
    }

    /**
     * Ask whether this Emitter needs element type annotations.
     *
     * @return true, type annotations are always needed
     */

    @Override
    public boolean usesTypeAnnotations() {
        // Returning true makes the pipeline keep type annotations on the events, so they reach the
        // tree that gets written.
        return true;
    }

}
