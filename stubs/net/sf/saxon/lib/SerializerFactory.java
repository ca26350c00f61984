/* Stand-in for the host engine's SerializerFactory: makes a receiver that writes XML, or with method="text" only the
 * text, to a StreamResult. Of the output properties it honours method and omit-xml-declaration. */
package net.sf.saxon.lib;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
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

    public SequenceReceiver getReceiver(Result result, PipelineConfiguration pipe, Properties props) throws XPathException {
        StreamResult stream = (StreamResult) result;
        // Only a StreamResult is accepted here, and output is always UTF-8. Saxon's
        // SerializerFactory also takes other Result kinds and honours the encoding property.
        Writer writer = stream.getWriter() != null ? stream.getWriter()
                : new OutputStreamWriter(stream.getOutputStream(), StandardCharsets.UTF_8);
        XMLWriter xml = new XMLWriter(writer, pipe, "text".equals(props.getProperty("method")));
        if (!xml.text && !"yes".equals(props.getProperty("omit-xml-declaration"))) {
            xml.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        }
        return new TreeReceiver(xml);
    }

    private static class XMLWriter extends Sink {

        private final Writer out;
        private final boolean text;
        private final Deque<String> names = new ArrayDeque<>();
        /** The namespaces in scope for each open element, prefix to URI. */
        private final Deque<Map<String, String>> scopes = new ArrayDeque<>();
        private boolean startTagOpen;

        XMLWriter(Writer out, PipelineConfiguration pipe, boolean text) {
            super(pipe);
            this.out = out;
            this.text = text;
        }

        private void markup(String s) throws XPathException {
            if (!text) {
                write(s);
            }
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
                markup(">");
                startTagOpen = false;
            }
        }

        private static String escape(CharSequence s) {
            // Double quotes are escaped in text content too, and newlines and tabs in attribute
            // values are written as they are. Saxon's XML output leaves quotes in text as they are
            // and escapes newlines and tabs in attribute values as character references.
            return s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        public void startElement(NodeName name, SchemaType type, Location location, int properties) throws XPathException {
            content();
            markup("<" + name.getDisplayName());
            names.push(name.getDisplayName());
            scopes.push(new HashMap<>(scopes.isEmpty() ? Map.of("", "", "xml", NamespaceConstant.XML) : scopes.peek()));
            startTagOpen = true;
            declare(name.getPrefix(), name.getURI());
        }

        /** Writes a namespace declaration unless the binding is in scope already. */
        private void declare(String prefix, String uri) throws XPathException {
            if (!uri.equals(scopes.peek().put(prefix, uri))) {
                markup(" xmlns" + (prefix.isEmpty() ? "" : ":" + prefix) + "=\"" + escape(uri) + "\"");
            }
        }

        public void namespace(NamespaceBindingSet namespaces, int properties) throws XPathException {
            for (NamespaceBinding ns : namespaces) {
                declare(ns.getPrefix(), ns.getURI());
            }
        }

        public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties)
                throws XPathException {
            if (!name.getPrefix().isEmpty()) {
                declare(name.getPrefix(), name.getURI());
            }
            markup(" " + name.getDisplayName() + "=\"" + escape(value) + "\"");
        }

        public void endElement() throws XPathException {
            scopes.pop();
            String name = names.pop();
            markup(startTagOpen ? "/>" : "</" + name + ">");
            startTagOpen = false;
        }

        public void characters(CharSequence chars, Location location, int properties) throws XPathException {
            content();
            write(text ? chars.toString() : escape(chars));
        }

        public void comment(CharSequence content, Location location, int properties) throws XPathException {
            content();
            markup("<!--" + content + "-->");
        }

        public void processingInstruction(String target, CharSequence data, Location location, int properties)
                throws XPathException {
            content();
            markup("<?" + target + " " + data + "?>");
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
