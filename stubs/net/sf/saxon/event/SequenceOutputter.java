/* Stand-in for the host engine's SequenceOutputter: collects the items appended to it, and builds a tree for each
 * document or element whose events it receives. */
package net.sf.saxon.event;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.SequenceExtent;

public class SequenceOutputter extends SequenceReceiver {

    private final List<Item> items = new ArrayList<>();
    private TinyBuilder builder;
    private int level;

    public SequenceOutputter(PipelineConfiguration pipe) {
        super(pipe);
    }

    public synchronized void append(Item item) {
        items.add(item);
    }

    public synchronized List<Item> getList() {
        return items;
    }

    public synchronized GroundedValue getSequence() {
        return new SequenceExtent(new ArrayList<>(items));
    }

    public Item getFirstItem() {
        return items.isEmpty() ? null : items.get(0);
    }

    private void startTree() {
        if (level++ == 0) {
            builder = new TinyBuilder(getPipelineConfiguration());
            builder.open();
        }
    }

    private void endTree() {
        if (--level == 0) {
            append(builder.getCurrentRoot());
            builder = null;
        }
    }

    public void startDocument(int properties) {
        startTree();
        builder.startDocument(properties);
    }

    public void endDocument() {
        builder.endDocument();
        endTree();
    }

    public void startElement(NodeName name, SchemaType type, Location location, int properties) {
        startTree();
        builder.startElement(name, type, location, properties);
    }

    public void endElement() {
        builder.endElement();
        endTree();
    }

    /**
     * Outside any document or element, builder is null, so a namespace, attribute, text, comment
     * or processing instruction fails with a NullPointerException here; Saxon's outputter instead
     * appends such content as a parentless node.
     */
    public void namespace(NamespaceBindingSet namespaces, int properties) {
        builder.namespace(namespaces, properties);
    }

    public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties) {
        builder.attribute(name, type, value, location, properties);
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        builder.characters(chars, location, properties);
    }

    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        builder.comment(content, location, properties);
    }

    public void processingInstruction(String target, CharSequence data, Location location, int properties)
            throws XPathException {
        builder.processingInstruction(target, data, location, properties);
    }
}
