/* Stand-in for the host engine's SerializerFactory: makes a receiver that writes plain XML to a StreamResult. */
package net.sf.saxon.lib;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class SerializerFactory {

    /** A receiver that writes the events it receives as XML; output properties are not supported. */
    public SequenceReceiver getReceiver(Result result, PipelineConfiguration pipe, Properties props) {
        StreamResult stream = (StreamResult) result;
        Writer writer = stream.getWriter() != null ? stream.getWriter()
                : new OutputStreamWriter(stream.getOutputStream(), StandardCharsets.UTF_8);
        return new TreeReceiver(new XMLWriter(writer, pipe));
    }

    private static class XMLWriter extends Sink {

        private final Writer out;
        private final Deque<String> names = new ArrayDeque<>();
        private boolean startTagOpen;

        XMLWriter(Writer out, PipelineConfiguration pipe) {
            super(pipe);
            this.out = out;
        }

        private void write(String s) throws XPathException {
            try {
                out.write(s);
            } catch (IOException e) {
                throw new XPathException(e);
            }
        }

        private void content() throws XPathException {
            if (startTagOpen) {
                write(">");
                startTagOpen = false;
            }
        }

        private static String escape(CharSequence s) {
            return s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        public void startElement(NodeName name, SchemaType type, Location location, int properties) throws XPathException {
            content();
            write("<" + name.getDisplayName());
            names.push(name.getDisplayName());
            startTagOpen = true;
        }

        public void namespace(NamespaceBindingSet namespaces, int properties) throws XPathException {
            for (NamespaceBinding ns : namespaces) {
                write(" xmlns" + (ns.getPrefix().isEmpty() ? "" : ":" + ns.getPrefix()) + "=\"" + escape(ns.getURI()) + "\"");
            }
        }

        public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties)
                throws XPathException {
            write(" " + name.getDisplayName() + "=\"" + escape(value) + "\"");
        }

        public void endElement() throws XPathException {
            String name = names.pop();
            write(startTagOpen ? "/>" : "</" + name + ">");
            startTagOpen = false;
        }

        public void characters(CharSequence chars, Location location, int properties) throws XPathException {
            content();
            write(escape(chars));
        }

        public void comment(CharSequence content, Location location, int properties) throws XPathException {
            content();
            write("<!--" + content + "-->");
        }

        public void processingInstruction(String target, CharSequence data, Location location, int properties)
                throws XPathException {
            content();
            write("<?" + target + " " + data + "?>");
        }

        public void close() throws XPathException {
            try {
                out.flush();
            } catch (IOException e) {
                throw new XPathException(e);
            }
        }
    }
}
