/*
 * Sends a small DOM tree (document, element a with attribute x="1" and text "hi") through
 * PTreeEmitter via DOMSender. The binary output is then read back field by field to pin the
 * format. That format is a magic int, a version short and a node count. Each node then has a kind
 * byte and an int, followed by its names and values as length-prefixed UTF-8 strings.
 */
package com.welromex.ptree;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welromex.config.ProfessionalConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.dom.DOMSender;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.type.Type;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class PTreeEmitterTest {

    @Test
    void closeWritesEveryNodeOfTheBuiltTree() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("a")).appendChild(doc.createTextNode("hi"));
        ((org.w3c.dom.Element) doc.getFirstChild()).setAttribute("x", "1");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PTreeEmitter emitter = new PTreeEmitter(new PipelineConfiguration(new ProfessionalConfiguration()));
        emitter.setStreamResult(new StreamResult(bytes));
        new DOMSender(doc, emitter).send();

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(PTreeWriter.MAGIC, in.readInt());
        assertEquals(PTreeWriter.VERSION, in.readShort());
        // Four nodes: the document, the element, the attribute and the text.
        assertEquals(4, in.readInt());
        assertEquals(Type.DOCUMENT, in.readByte());
        // The int after each kind byte is 0 for the document, 1 for the element and 2 for its
        // attribute and text, matching their depth in the tree.
        assertEquals(0, in.readInt());
        assertEquals(Type.ELEMENT, in.readByte());
        assertEquals(1, in.readInt());
        // An element name takes three strings; with no namespace the first two are empty and the
        // last is the local name.
        assertEquals("", read(in));
        assertEquals("", read(in));
        assertEquals("a", read(in));
        assertEquals(0, in.readInt());
        assertEquals(Type.ATTRIBUTE, in.readByte());
        assertEquals(2, in.readInt());
        // The attribute's two leading name strings are read but not checked.
        read(in);
        read(in);
        assertEquals("x", read(in));
        assertEquals("1", read(in));
        assertEquals(Type.TEXT, in.readByte());
        assertEquals(2, in.readInt());
        assertEquals("hi", read(in));
        // -1 shows that nothing follows the text node.
        assertEquals(-1, in.read());
    }

    private static String read(DataInputStream in) throws Exception {
        // Each string is an int byte count followed by that many UTF-8 bytes, not the short-length
        // form that writeUTF uses.
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, "UTF-8");
    }
}
