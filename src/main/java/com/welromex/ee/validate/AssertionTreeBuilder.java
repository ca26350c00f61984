/*
 * Tees the event stream: every event always goes on to the next receiver, and while a TinyBuilder
 * is attached by activate, the event is also copied into that builder. The depth counter pairs
 * each end tag with a start tag copied since activation, so the end tag of an element already open
 * at activation is passed downstream but not to the builder. After deactivate, events only pass
 * through.
 */
package com.welromex.ee.validate;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * An AssertionTreeBuilder follows a ValidationStack, registered in the pipeline under its class name.
 * While active it copies the validated events into a tree on which assertions are tested. The start
 * and end tags of the element whose type started the tree are left to the ValidationStack.
 */
public class AssertionTreeBuilder extends ProxyReceiver {

    private TinyBuilder builder;
    private int depth;

    public AssertionTreeBuilder(Receiver next) {
        super(next);
    }

    public void activate(TinyBuilder builder) {
        this.builder = builder;
        // Reset so that end tags belonging to elements opened before this activation are never
        // sent to the new builder.
        depth = 0;
    }

    public void deactivate() {
        builder = null;
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        super.startElement(elemName, typeCode, location, properties);
        if (builder != null) {
            depth++;
            builder.startElement(elemName, typeCode, location, properties);
        }
    }

    @Override
    public void namespace(NamespaceBindingSet namespaceBindings, int properties) throws XPathException {
        super.namespace(namespaceBindings, properties);
        if (builder != null) {
            builder.namespace(namespaceBindings, properties);
        }
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties)
            throws XPathException {
        super.attribute(attName, typeCode, value, location, properties);
        if (builder != null) {
            builder.attribute(attName, typeCode, value, location, properties);
        }
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        super.characters(chars, location, properties);
        if (builder != null) {
            builder.characters(chars, location, properties);
        }
    }

    @Override
    public void endElement() throws XPathException {
        super.endElement();
        // depth is zero at the end tag that closes the element whose type started the tree; the
        // builder never saw that element's start tag, so the end tag is kept from it too.
        if (builder != null && depth > 0) {
            depth--;
            builder.endElement();
        }
    }
}
