/* Stand-in for the host engine's TinyBuilder: builds a TinyTree from the events it receives. */
package net.sf.saxon.tree.tiny;

import java.util.ArrayDeque;
import java.util.Deque;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

public class TinyBuilder extends Builder {

    private TinyTree tree;
    /** The open document and element nodes, innermost first. */
    private final Deque<Integer> open = new ArrayDeque<>();
    private int lastCompleted = -1;

    public TinyBuilder(PipelineConfiguration pipe) {
        setPipelineConfiguration(pipe);
    }

    /**
     * Ignores the statistics, so every tree starts with the fixed 100-slot arrays; Saxon's
     * TinyBuilder uses them to size the arrays of a new tree.
     */
    public void setStatistics(Statistics statistics) {
    }

    /** The stand-in's trees keep no line numbers. */
    public void setLineNumbering(boolean lineNumbering) {
    }

    public void open() {
        if (tree == null) {
            tree = new TinyTree(getConfiguration());
            tree.setSystemId(getSystemId());
        }
    }

    private int add(short kind, NodeName name, String content) {
        open();
        int parent = open.isEmpty() ? -1 : open.peek();
        return tree.addNode(kind, open.size(), parent, name, content);
    }

    public void startDocument(int properties) {
        open.push(add(Type.DOCUMENT, null, null));
    }

    public void endDocument() {
        open.pop();
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) {
        int nodeNr = add(Type.ELEMENT, elemName, null);
        tree.location[nodeNr] = location == null ? null : location.saveLocation();
        open.push(nodeNr);
    }

    public void namespace(NamespaceBindingSet namespaceBindings, int properties) {
        for (NamespaceBinding ns : namespaceBindings) {
            tree.addNamespace(open.peek(), ns);
        }
    }

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) {
        add(Type.ATTRIBUTE, attName, value.toString());
    }

    public void endElement() {
        lastCompleted = open.pop();
    }

    /** The element whose end tag came last, or null if none has ended. */
    public NodeInfo getLastCompletedElement() {
        return lastCompleted < 0 ? null : tree.getNode(lastCompleted);
    }

    /** Adjacent character events make one text node; empty ones make none. */
    public void characters(CharSequence chars, Location location, int properties) {
        int last = tree == null ? -1 : tree.numberOfNodes - 1;
        if (last >= 0 && tree.nodeKind[last] == Type.TEXT && tree.parent[last] == open.peek()) {
            tree.content[last] += chars;
        } else if (chars.length() > 0) {
            add(Type.TEXT, null, chars.toString());
        }
    }

    public void processingInstruction(String name, CharSequence data, Location location, int properties) {
        add(Type.PROCESSING_INSTRUCTION, new FingerprintedQName("", "", name), data.toString());
    }

    public void comment(CharSequence content, Location location, int properties) {
        add(Type.COMMENT, null, content.toString());
    }

    public NodeInfo getCurrentRoot() {
        return tree == null ? null : tree.getRootNode();
    }
}
