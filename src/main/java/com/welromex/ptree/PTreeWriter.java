/*
 * Serializes a TinyTree into a flat binary stream that a reader must consume in exactly the same
 * order: a header, the node count, then one record per node for indexes 0 to count-1.
 * DataOutputStream writes ints and shorts big-endian.
 */
package com.welromex.ptree;

import com.welromex.config.ProfessionalConfiguration;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.tree.tiny.TinyTree;
import net.sf.saxon.type.Type;

/**
 * Writes a tree in the PTree layout: the magic number and version, the number of nodes, then each
 * node in document order as its kind (a byte) and depth (an int), followed by its name (prefix, URI
 * and local part) if it is an element, attribute or processing instruction, its namespace
 * declarations (a count, then prefix and URI of each) if it is an element, and its text if it is
 * a text, comment, processing-instruction or attribute node. Every string is its length in UTF-8
 * bytes (an int) followed by those bytes.
 */
public class PTreeWriter {

    public static final int MAGIC = 0x50545245;
    public static final short VERSION = 1;

    private final ProfessionalConfiguration config;

    public PTreeWriter(ProfessionalConfiguration config) {
        this.config = config;
    }

    public void writeTree(TinyTree tree, DataOutputStream out) throws IOException {
        out.writeInt(MAGIC);
        out.writeShort(VERSION);
        int count = tree.getNumberOfNodes();
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            int kind = tree.getNodeKind(i);
            // writeByte keeps only the low eight bits of the kind.
            out.writeByte(kind);
            out.writeInt(tree.getNodeDepth(i));
            NodeName name = tree.getNodeName(i);
            // A name is written, as three strings, whenever the tree gives one for the node.
            if (name != null) {
                writeString(out, name.getPrefix());
                writeString(out, name.getURI());
                writeString(out, name.getLocalPart());
            }
            if (kind == Type.ELEMENT) {
                NamespaceBinding[] namespaces = tree.getNamespaceBindings(i);
                out.writeInt(namespaces.length);
                for (NamespaceBinding ns : namespaces) {
                    writeString(out, ns.getPrefix());
                    writeString(out, ns.getURI());
                }
            } else if (kind != Type.DOCUMENT) {
                writeString(out, tree.getContent(i));
            }
        }
        // The stream is flushed but left open, so closing it is up to the caller.
        out.flush();
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        // The length written counts UTF-8 bytes, not chars: é is one char but two bytes, so its
        // length is 2.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }
}
