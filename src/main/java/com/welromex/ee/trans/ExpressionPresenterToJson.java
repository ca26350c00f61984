/*
 * Turns a stream of element, attribute and processing-instruction events into nested JSON through
 * a JSONWriter. Each element becomes a map whose "N" key holds its local name and whose attribute
 * names become keys. Child elements go into an array under "C". The pending flag and the depth
 * counter decide when that array is opened and closed. The base receiver is a Sink, so no events
 * are passed on downstream.
 */
package com.welromex.ee.trans;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.serialize.JSONWriter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.StringValue;

public class ExpressionPresenterToJson extends ProxyReceiver {

    private JSONWriter out;
    /**
     * True from an element's start until its first child starts or the element ends. A child that
     * starts while this is true opens the "C" array.
     */
    private boolean pending = false;
    int level = 0;

    public ExpressionPresenterToJson(JSONWriter out, PipelineConfiguration pipe) {
        super(new Sink(pipe));
        this.out = out;
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, Location location, int properties) throws XPathException {
        if (pending) {
            out.writeKey("C");
            out.startArray();
        }
        out.startMap();
        out.writeKey("N");
        out.writeAtomicValue(new StringValue(elemName.getLocalPart()));
        pending = true;
        level++;
    }

    @Override
    public void attribute(NodeName attName, SimpleType type, CharSequence value, Location location, int properties) throws XPathException {
        out.writeKey(attName.getLocalPart());
        out.writeAtomicValue(new StringValue(value));
    }

    @Override
    public void startContent() throws XPathException {
    }

    @Override
    public void endElement() throws XPathException {
        // When pending is false at an end, children were written, so their array must be closed.
        // For example, with <a><b/></a>, ending b leaves pending false, and ending a closes the
        // "C" array.
        if (!pending) {
            out.endArray();
        }
        level--;
        // The outermost map stays open when depth returns to zero, so top-level processing
        // instructions can still add keys to it.
        if (level > 0) {
            out.endMap();
        }
        pending = false;
    }

    @Override
    public void processingInstruction(String target, CharSequence data, Location location, int properties) throws XPathException {
        out.writeKey(target);
        out.writeAtomicValue(new StringValue(data));
        // At depth zero the outermost map is closed right after the processing instruction's key
        // is written.
        if (level == 0) {
            out.endMap();
        }
    }

    @Override
    public void close() throws XPathException {
        out.close();
    }

}
